/*
 * Provides a team-name fallback and a team page shown as a choice dialog. openTeam loads the
 * scores feed in the activity's lifecycle scope and keeps that team's unfinished games of the same
 * league, ordered by start. The dialog lists Follow or Unfollow first and one line per game after
 * it. Picking the first item rewrites My Teams through Teams.set and, on a follow, schedules
 * alerts for those games; picking a game opens GameActivity.
 */
package com.cysafen.player.features.discover

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.base.BaseActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Team helpers shared by the sports screens. */
object GameCenter {

    /** A team's short name, or its full name when the feed has none. */
    fun short(t: JSONObject): String = t.optString("short").ifBlank { t.optString("name") }

    /**
     * A team's page: Follow/Unfollow, then the team's live and coming games from the scores feed;
     * picking a game opens it in [GameActivity].
     */
    fun openTeam(a: Activity, league: String, id: String, name: String) {
        // The dialog needs a BaseActivity; any other activity returns with nothing shown.
        val host = a as? BaseActivity ?: return
        (a as LifecycleOwner).lifecycleScope.launch {
            // Any failure gives a null feed, so games is empty and the dialog holds only the
            // follow item.
            val feed = runCatching { ServerApi(a).support("scores") }.getOrNull()
            // A game without a start value sorts first, because optLong gives 0 for it.
            val games = ServerApi.objects(feed?.optJSONArray("games")).filter { g ->
                g.optString("league") == league && g.optString("state") != "post" &&
                    ServerApi.objects(g.optJSONArray("teams")).any { it.optString("id") == id }
            }.sortedBy { it.optLong("start") }
            val key = "$league:$id"
            val all = Teams.all(a)
            val followed = all.any { it.key == key }
            val fmt = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault())
            // Item 0 is Follow or Unfollow, and item i is games[i - 1].
            val items = listOf(if (followed) "Unfollow $name" else "Follow $name") + games.map { g ->
                val gm = Game.parse(g)
                val title = gm?.title ?: name
                // A game that Game.parse rejects is still listed, with the team name as its title
                // and TBD as its time unless its state is "in".
                val at = if (g.optString("state") == "in") "LIVE" else if (gm == null || gm.tbd) "TBD" else fmt.format(Date(gm.startMs))
                "$title  ·  $at"
            }
            host.showChoiceDialog(name, items, 0) { i ->
                if (i == 0) {
                    // The short name and abbreviation come from the first game listing this team
                    // id; with no such game, they fall back to the given name and an empty
                    // abbreviation.
                    val t = games.flatMap { ServerApi.objects(it.optJSONArray("teams")) }.find { it.optString("id") == id }
                    // An already followed team reuses its stored entry; a new one gets an empty
                    // logo.
                    val info = all.find { it.key == key }
                        ?: TeamInfo(league, id, name, t?.let(::short) ?: name, t?.optString("abbr").orEmpty(), "")
                    Teams.set(a, info, !followed, all)
                    // Teams.set writes with apply, which updates the in-memory preferences at
                    // once, so TeamAlerts.update already sees the newly followed team.
                    if (!followed) TeamAlerts.update(a, games.mapNotNull { Game.parse(it) })
                    Toast.makeText(a, if (followed) "$name removed from My Teams"
                        else "$name added to My Teams - alert 5 minutes before each game", Toast.LENGTH_LONG).show()
                } else games.getOrNull(i - 1)?.let { GameActivity.open(a, it) }
            }
        }
    }
}
