package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity

internal suspend fun HomeScreen.nowPlaying(list: List<ChannelEntity>): HashMap<String, EpgEntity> {
    // Current programme per EPG channel id, queried in chunks of 400 ids. A failing chunk is skipped;
    // the first entry returned for an id is kept.
    val keys = list.mapNotNull { it.epgChannelId?.takeIf(String::isNotBlank) }.distinct()
    // Taken once so every chunk asks about the same instant.
    val now = System.currentTimeMillis()
    val out = HashMap<String, EpgEntity>()
    keys.chunked(400).forEach { chunk ->
        runCatching { db.epgDao().getNowByEpgChannelIds(chunk, now) }.getOrNull()?.forEach { e ->
            if (e.epgChannelId !in out) out[e.epgChannelId] = e
        }
    }
    // Ids with no current programme, or from a failed chunk, have no key.
    return out
}
