package com.cysafen.player.core.remote

import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity

/** Resolves a channel by id so the helper can put it on the TV. */
suspend fun RemoteAgent.channelById(id: Int): ChannelEntity? {
    val dao = DatabaseProvider.get(app).channelDao()
    // Null when no channel has this stream id. Extra matches are ignored.
    return dao.getByStreamIds(listOf(id)).firstOrNull()
}
