/*
 * Loads channels, a guide-id index and LIVE category names into the overlay, and drops channels in
 * parentally locked categories; DAO failures yield empty data.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.parental.ParentalLock

import java.util.Locale

internal suspend fun loadChannelsAndCategories(overlay: SearchOverlay) {
    val locked = ParentalLock.activeLockedIds(overlay.act)
    overlay.channels = runCatching { overlay.db.channelDao().getAll() }.getOrElse { emptyList() }
        .filterNot { it.categoryId != null && it.categoryId in locked }
    // Builds on the filtered channels; Locale.ROOT lowercasing merges "ABC" and "abc".
    overlay.byGuide = overlay.channels.filter { !it.epgChannelId.isNullOrBlank() }
        .groupBy { it.epgChannelId!!.lowercase(Locale.ROOT) }
    overlay.catNames = runCatching {
        overlay.db.categoryDao().getByType("LIVE").associate { it.categoryId to (it.name ?: "") }
    }.getOrElse { emptyMap() }
}
