/*
 * Sort key selector giving a game's start, or zero when missing.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

object LiveNowStartSelector : (JSONObject) -> Comparable<*> {
    override fun invoke(game: JSONObject): Comparable<*> = game.optLong("start")
}
