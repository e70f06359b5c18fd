package com.cysafen.player.features.catchup

import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.entity.ChannelEntity
import kotlinx.coroutines.sync.Semaphore

/**
 * Fetches one channel's full guide while holding a permit of [gate]. A failed fetch yields a
 * null programme list.
 */
suspend fun fetchGuideGated(
    gate: Semaphore,
    ch: ChannelEntity,
    api: ServerApi,
): Pair<Int, List<ServerApi.Programme>?> {
    // Acquire sits outside try, so a cancelled wait releases nothing it never held.
    gate.acquire()
    try {
        // Any Throwable, cancellation included, becomes a null list, so one bad channel never
        // fails the caller.
        val programs = try {
            Result.success(api.fullGuide(ch.streamId))
        } catch (e: Throwable) {
            Result.failure<List<ServerApi.Programme>>(e)
        }.getOrNull()
        return ch.streamId to programs
    } finally {
        gate.release()
    }
}
