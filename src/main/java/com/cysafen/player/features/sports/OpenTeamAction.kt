/*
 * Callback that opens a team page via GameCenter, taking the league from the game and the id and
 * name from the team object.
 */
package com.cysafen.player.features.sports

import com.cysafen.player.features.discover.GameCenter

import org.json.JSONObject

class OpenTeamAction(private val activity: SportsActivity, private val game: JSONObject, private val team: JSONObject) : () -> Unit {
    override fun invoke() {
        GameCenter.openTeam(activity, game.optString("league"), team.optString("id"), team.optString("name"))
    }
}
