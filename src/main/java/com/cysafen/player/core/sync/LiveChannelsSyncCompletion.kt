package com.cysafen.player.core.sync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Completion handler for the full-channels [Deferred]: clears [SyncManager.activeChannelsSync],
 * but only if [newSync] is still the active handle.
 */
internal class LiveChannelsSyncCompletion(
    private val newSync: Deferred<SyncResult>,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // invoke is not a suspend function, so the mutex is taken inside a launched coroutine.
        SyncManager.channelsSyncScope.launch {
            SyncManager.channelsSyncMutex.withLock {
                // Identity check: a newer sync may already be the active handle, and clearing it
                // would drop that handle.
                if (SyncManager.activeChannelsSync === newSync) {
                    SyncManager.activeChannelsSync = null
                }
            }
        }
    }
}
