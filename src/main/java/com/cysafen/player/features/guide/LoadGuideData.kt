/*
 * Reads the LIVE categories in position order, drops hidden and profile-disabled ones, filters
 * channels to match and collects favourite ids; the returned categories are then narrowed to those
 * that still own at least one channel.
 */
package com.cysafen.player.features.guide

import com.cysafen.player.core.database.entity.ChannelEntity

/** Load and shape guide data: the visible categories (not hidden / profile-disabled),
 *  their channels, and the favourites set. */
internal suspend fun loadGuideData(a: TvGuideActivity): Triple<List<Pair<String, String>>, List<ChannelEntity>, Set<Int>> {
    val raw = a.db.categoryDao().getByType("LIVE").sortedBy { it.position }.map { it.categoryId to it.name }
    val hidden = a.hiddenCategories(raw)
    val disabled = a.prefs.disabledLiveCategoryIds ?: emptySet()
    // A channel with a null category is always kept.
    val all = a.db.channelDao().getAll().filter { it.categoryId == null || (it.categoryId !in hidden && it.categoryId !in disabled) }
    // Favourite ids that don't parse as integers are dropped.
    val fav = a.db.favoritesDao().getByType("LIVE_CHANNEL").mapNotNull { it.itemId.toIntOrNull() }.toSet()
    val cats = raw.filter { it.first in all.mapNotNull { c -> c.categoryId }.toSet() && it.first !in hidden && it.first !in disabled }
    return Triple(cats, all, fav)
}
