/*
 * Sort key by an event's start value, with a missing start counted as 0.
 */
package com.cysafen.player.features.dashboard.home

import org.json.JSONObject

internal object SportsStartOrder : (JSONObject) -> Comparable<*> {
    override fun invoke(event: JSONObject): Comparable<*> = event.optLong("start")
}
