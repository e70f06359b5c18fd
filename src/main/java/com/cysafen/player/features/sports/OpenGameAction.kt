/*
 * Callback that opens the given game through the activity when invoked.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class OpenGameAction(private val activity: SportsActivity, private val game: JSONObject) : () -> Unit {
    override fun invoke() { activity.open(game) }
}
