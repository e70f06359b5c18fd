/*
 * Clears SyncManager.activeCategoriesSync when invoked, but only while that field still points at
 * this same Deferred, so a newer categories sync is not dropped.
 */
package com.cysafen.player.core.sync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class LiveCategoriesSyncCompletion(
    private val newSync: Deferred<SyncResult>,
) : (Throwable?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") t: Throwable?) {
        // The throwable is ignored, so success, failure and cancellation all clear the slot the
        // same way.
        SyncManager.categoriesSyncScope.launch {
            SyncManager.categoriesSyncMutex.withLock {
                if (SyncManager.activeCategoriesSync === newSync) {
                    SyncManager.activeCategoriesSync = null
                }
            }
        }
    }
}
