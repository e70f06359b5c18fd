package com.cysafen.player.features.player.multiview

import com.cysafen.player.core.database.entity.ChannelEntity

// Maps each channel's EPG id to the title of what is on now, read from the local EPG table
// with one query per 400 ids. A chunk whose query fails is skipped.
internal suspend fun MultiViewPicker.nowPlayingMap(list: List<ChannelEntity>): HashMap<String, String> {
    // Null and blank ids are dropped and duplicates removed, so each id is queried once.
    val ids = list.mapNotNull { it.epgChannelId?.takeIf { id -> id.isNotBlank() } }.distinct()
    val now = System.currentTimeMillis()
    val out = HashMap<String, String>()
    // For example, 900 ids make three queries of 400, 400 and 100.
    for (chunk in ids.chunked(400)) {
        val rows = try { db.epgDao().getNowByEpgChannelIds(chunk, now) } catch (ex: Throwable) { null } ?: continue
        for (e in rows) {
            val id = e.epgChannelId ?: continue
            // The first row per id wins; a null title is stored as "".
            if (id !in out) out[id] = e.title.orEmpty()
        }
    }
    return out
}
