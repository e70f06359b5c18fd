package com.cysafen.player.features.search

import com.cysafen.player.core.api.ServerApi

// Popular channels from the server, matched against this account's channels by stream id.
internal suspend fun SearchOverlay.loadDataTrending() {
    // [stream_id, viewers] pairs; empty if the request fails
    val popular = runCatching {
        val resp = ServerApi(act).support("popular")
        ServerApi.objects(resp.optJSONArray("streams")).map { it.optInt("stream_id") to it.optInt("viewers") }
    }.getOrElse { emptyList() }
    val byId = channels.associateBy { it.streamId }
    // Server order is kept, and ids missing from this account are dropped before the cap of 12.
    val out = popular.mapNotNull { byId[it.first] }.take(12)
    val viewersById = popular.toMap()
    val now = nowOf(out)
    trending = out.mapIndexed { i, c ->
        channelHit(
            c, now[c.epgChannelId?.lowercase()],
            out, "#${i + 1}", "${viewersById[c.streamId] ?: 0} watching"
        )
    }
    // Re-render only with an empty query, so typed search results stay on screen.
    if (query.isBlank()) render()
}
