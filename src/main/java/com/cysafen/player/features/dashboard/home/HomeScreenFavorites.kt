/*
 * Loads favorite live channels for the home screen, ordered by FavoritesOrder using name and
 * number, without locked categories, and capped at 20.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.FavoritesOrder

internal suspend fun HomeScreen.loadFavorites(locked: Set<String>): List<ChannelEntity> {
    val favoriteIds =
        db.favoritesDao().getByType("LIVE_CHANNEL").mapNotNull { it.itemId.toIntOrNull() }
    val channelsById =
        db.channelDao().getByStreamIds(favoriteIds).associateBy { it.streamId }
    val orderedChannels = FavoritesOrder.apply(
        act,
        favoriteIds.mapNotNull(channelsById::get),
        FavoriteNameSelector,
        FavoriteNumberSelector
    )
    return orderedChannels.filter {
        it.categoryId == null || it.categoryId !in locked
    }.take(20)
}
