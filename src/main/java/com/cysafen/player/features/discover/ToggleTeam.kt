/*
 * Flips whether a team is followed in Teams, confirms with a toast and redraws the screen.
 */
package com.cysafen.player.features.discover

import android.widget.Toast
import org.json.JSONObject

/** Follow / unfollow a team from the details screen, then redraw. */
suspend fun GameActivity.toggleTeam(league: String, t: JSONObject, on: Boolean, key: String) {
    val all = Teams.all(this)
    val existing = all.find { it.key == key }
    // Reuses the stored entry for key if there is one, else builds a new entry from the team JSON.
    val info = existing ?: TeamInfo(league, t.optString("id"), t.optString("name"),
        GameCenter.short(t), t.optString("abbr"), "")
    // on means the team is followed now, so the opposite state is stored.
    Teams.set(this, info, !on, all)
    Toast.makeText(this, if (on) "${GameCenter.short(t)} removed from My Teams"
        else "${GameCenter.short(t)} added to My Teams - alert 5 minutes before each game", Toast.LENGTH_LONG).show()
    draw()
}
