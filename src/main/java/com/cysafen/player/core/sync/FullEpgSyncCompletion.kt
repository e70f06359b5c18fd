/*
 * Clears SyncManager.activeFullEpgSync when invoked, but only while that field still holds the
 * Deferred passed in here, so a newer sync started in the meantime is left in place.
 */
package com.cysafen.player.core.sync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class FullEpgSyncCompletion(
    private val newSync: Deferred<SyncResult>,
) : (Throwable?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") t: Throwable?) {
        // invoke cannot suspend, so the locked check runs in a new coroutine on the shared scope,
        // and the throwable is ignored.
        SyncManager.fullEpgSyncScope.launch {
            SyncManager.fullEpgSyncMutex.withLock {
                if (SyncManager.activeFullEpgSync === newSync) {
                    SyncManager.activeFullEpgSync = null
                }
            }
        }
    }
}
