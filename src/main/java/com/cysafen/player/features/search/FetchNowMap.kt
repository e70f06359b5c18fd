/*
 * Builds a lookup of the programme airing now for each channel in the list, keyed by lowercased
 * EPG channel id.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity

internal suspend fun SearchOverlay.fetchNowMap(list: List<ChannelEntity>): Map<String, EpgEntity> {
    val ids = list.mapNotNull { it.epgChannelId?.takeIf { id -> id.isNotBlank() } }.distinct()
    if (ids.isEmpty()) return emptyMap()
    // A database failure yields an empty map rather than an exception.
    val rows = runCatching { db.epgDao().getNowByEpgChannelIdsChunked(ids, System.currentTimeMillis()) }
        .getOrElse { emptyList() }
    // Callers must lowercase their id before lookup; a duplicate id keeps the last row.
    return rows.mapNotNull { r -> r.epgChannelId?.let { it.lowercase() to r } }.toMap()
}
