/*
 * Maps popular stream ids to at most 20 channels in the given order.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity

internal suspend fun HomeScreen.trendingList(pop: List<Int>, locked: Set<String>): List<ChannelEntity> {
    val byId = db.channelDao().getByStreamIds(pop).associateBy { it.streamId }
    // Ids without a matching channel are dropped.
    return pop.mapNotNull { byId[it] }
        .filterNot { it.categoryId != null && it.categoryId in locked }
        .take(20)
}
