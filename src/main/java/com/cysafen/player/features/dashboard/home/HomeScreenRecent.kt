/*
 * Loads recently watched live channels in history order, drops those in locked categories, and
 * keeps at most 20.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.LiveHistoryRepository

internal suspend fun HomeScreen.loadRecent(locked: Set<String>): List<ChannelEntity> {
    val recentIds =
        runCatching {
            LiveHistoryRepository(act).getRecentlyWatched().mapNotNull { it.stream_id }
        }.getOrDefault(emptyList())
    val channelsById =
        db.channelDao().getByStreamIds(recentIds).associateBy { it.streamId }
    return recentIds.mapNotNull(channelsById::get)
        .filter { it.categoryId == null || it.categoryId !in locked }.take(20)
}
