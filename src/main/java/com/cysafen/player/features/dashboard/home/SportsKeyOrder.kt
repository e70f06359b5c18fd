/*
 * Sort key that ranks events accepted by LoadSports.matchesKeys as 0, ahead of all others at 1.
 */
package com.cysafen.player.features.dashboard.home

import org.json.JSONObject

internal class SportsKeyOrder(private val keys: Set<String>) : (JSONObject) -> Comparable<*> {
    override fun invoke(event: JSONObject): Comparable<*> =
        if (LoadSports.matchesKeys(keys, event)) 0 else 1
}
