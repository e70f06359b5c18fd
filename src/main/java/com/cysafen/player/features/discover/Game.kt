package com.cysafen.player.features.discover

import com.cysafen.player.core.api.ServerApi
import org.json.JSONObject

/** One game as the UI needs it. `json` is the original payload. */
data class Game(
    val league: String,
    val startMs: Long,
    val state: String,
    val home: Team,
    val away: Team,
    val json: String,
    val tbd: Boolean = false,   // start time not known yet
) {
    data class Team(val name: String, val short: String, val abbr: String, val id: String = "") {
        /** League-scoped team key. */
        fun key(league: String) = "$league:$id"
    }

    val title get() = "${away.short} @ ${home.short}"
    val key get() = "$league:$startMs:${home.abbr}"

    companion object {
        /** Build from one game object. Null if the entry has no home/away pair. */
        fun parse(g: JSONObject): Game? {
            val teams = ServerApi.objects(g.optJSONArray("teams"))
            // Home is the entry flagged "home", else the first entry; an empty team list gives
            // null.
            val home = teams.find { it.optBoolean("home") } ?: teams.getOrNull(0) ?: return null
            // Away is the first other object, so a single-team entry gives null.
            val away = teams.find { it !== home } ?: return null
            fun team(t: JSONObject) = Team(
                name = t.optString("name"),
                short = t.optString("short").ifBlank { t.optString("name") },
                abbr = t.optString("abbr"),
                id = t.optString("id"),
            )
            return Game(
                league = g.optString("league"),
                startMs = g.optLong("start") * 1000,
                state = g.optString("state"),
                home = team(home), away = team(away),
                json = g.toString(),
                tbd = g.optBoolean("tbd"),
            )
        }
        /**
         * Null input or malformed JSON gives null instead of throwing.
         */
        fun fromJson(s: String?): Game? = runCatching { parse(JSONObject(s ?: return null)) }.getOrNull()
    }
}
