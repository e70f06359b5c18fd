/*
 * Fetches scores, merges games and events into sports and maps league codes to names; a failed or
 * null fetch keeps the earlier data.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.api.ServerApi

internal suspend fun loadScores(overlay: SearchOverlay) {
    val body = runCatching { ServerApi(overlay.act).support("scores") }.getOrNull() ?: return
    overlay.sports =
        ServerApi.objects(body.optJSONArray("games")) + ServerApi.objects(body.optJSONArray("events"))
    overlay.leagueNames = ServerApi.objects(body.optJSONArray("leagues"))
        .associate { it.optString("code") to it.optString("name") }
    // Redraws only when a query is active.
    if (overlay.query.isNotBlank()) overlay.render()
}
