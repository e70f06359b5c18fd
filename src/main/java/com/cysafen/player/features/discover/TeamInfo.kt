package com.cysafen.player.features.discover

import org.json.JSONObject

/** One followed team of "My Teams", stored as JSON by [Teams]. */
data class TeamInfo(
    val league: String,
    val id: String,
    val name: String,
    val short: String,
    val abbr: String,
    val logo: String,
) {
    /** League-scoped key, the same form as [Game.Team.key]: "$league:$id". */
    val key get() = "$league:$id"

    internal fun toJson(): JSONObject = JSONObject()
        .put("league", league).put("id", id).put("name", name)
        .put("short", short).put("abbr", abbr).put("logo", logo)

    companion object {
        internal fun fromJson(o: JSONObject) = TeamInfo(
            o.optString("league"), o.optString("id"), o.optString("name"),
            o.optString("short"), o.optString("abbr"), o.optString("logo"),
        )
    }
}
