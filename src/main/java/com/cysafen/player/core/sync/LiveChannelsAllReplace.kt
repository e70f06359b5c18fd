/*
 * Replaces all stored channels with the given list and stamps the sync time.
 */
package com.cysafen.player.core.sync

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.SyncMetaEntity

internal suspend fun SyncManager.replaceLiveChannelsAll(entities: List<ChannelEntity>) {
    // Clearing first removes channels missing from the new list.
    db.channelDao().clearAll()
    db.channelDao().upsertAll(entities)
    db.syncMetaDao().upsert(SyncMetaEntity("live_channels_all", System.currentTimeMillis()))
}
