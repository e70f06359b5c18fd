package com.cysafen.player.features.dashboard.home

import android.content.Context
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.features.discover.Game
import com.cysafen.player.features.discover.Teams
import org.json.JSONObject

/** The games of the Home sports row. */
object LoadSports {

    /** True when a team of [event] is followed; [keys] are "$league:$id" team keys. */
    fun matchesKeys(keys: Set<String>, event: JSONObject): Boolean {
        val league = event.optString("league")
        return ServerApi.objects(event.optJSONArray("teams")).any { "$league:${it.optString("id")}" in keys }
    }

    /**
     * Up to 20 games of the scores feed that are live or still to come: followed teams first, then
     * live games, then by start. Empty when the feed cannot be read.
     */
    suspend fun games(ctx: Context): List<JSONObject> {
        val feed = runCatching { ServerApi(ctx).support("scores") }.getOrNull() ?: return emptyList()
        val keys = Teams.all(ctx).map { it.key }.toSet()
        return ServerApi.objects(feed.optJSONArray("games"))
            .filter { it.optString("state") != "post" && Game.parse(it) != null }
            .sortedWith(compareBy(SportsKeyOrder(keys), SportsStateOrder, SportsStartOrder))
            .take(20)
    }
}
