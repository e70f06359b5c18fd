package com.cysafen.player.features.discover

import android.content.Context
import org.json.JSONObject

/** The followed teams ("My Teams"): one JSON object in SharedPreferences, keyed by [TeamInfo.key]. */
object Teams {
    private const val PREFS = "xc_teams"
    private const val KEY = "teams"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Every followed team; unreadable data counts as none. */
    fun all(ctx: Context): List<TeamInfo> {
        val o = runCatching { JSONObject(prefs(ctx).getString(KEY, null) ?: "{}") }.getOrElse { JSONObject() }
        return o.keys().asSequence().mapNotNull { o.optJSONObject(it)?.let(TeamInfo::fromJson) }.toList()
    }

    /** Follows [info] when [on], otherwise unfollows it; [all] is the current list from [all]. */
    fun set(ctx: Context, info: TeamInfo, on: Boolean, all: List<TeamInfo>) {
        val keep = all.filter { it.key != info.key } + if (on) listOf(info) else emptyList()
        val o = JSONObject()
        for (t in keep) o.put(t.key, t.toJson())
        prefs(ctx).edit().putString(KEY, o.toString()).apply()
    }
}
