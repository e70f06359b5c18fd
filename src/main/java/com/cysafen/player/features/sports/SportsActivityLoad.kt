package com.cysafen.player.features.sports

import android.view.View

import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.features.discover.Game
import com.cysafen.player.features.discover.TeamAlerts

/**
 * Loads the scores board from the server and renders it.
 */
internal suspend fun SportsActivity.load(quiet: Boolean) {
    if (!quiet) busy.visibility = View.VISIBLE
    // A thrown failure becomes null and takes the same path as no response.
    val response = runCatching { ServerApi(this@load).support("scores") }.getOrNull()
    // Hidden after both success and failure, even when quiet left it untouched.
    busy.visibility = View.GONE
    if (response == null) {
        // Only an empty board shows the error; already loaded games stay on screen.
        if (games.isEmpty()) {
            status.visibility = View.VISIBLE
            status.text = "Scores could not be loaded.\nCheck the internet connection and try again."
        }
        return
    }
    games = ServerApi.objects(response.optJSONArray("games"))
    events = ServerApi.objects(response.optJSONArray("events"))
    // Duplicate league codes keep the last entry.
    meta = ServerApi.objects(response.optJSONArray("leagues")).associateBy { it.optString("code") }
    // Team alerts are refreshed from the parsed games of this feed.
    TeamAlerts.update(this, games.mapNotNull { Game.parse(it) })
    render(quiet)
}
