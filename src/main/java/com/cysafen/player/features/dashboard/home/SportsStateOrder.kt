/*
 * Sort key that puts events whose state is exactly "in" first (0), with all others at 1.
 */
package com.cysafen.player.features.dashboard.home

import org.json.JSONObject

internal object SportsStateOrder : (JSONObject) -> Comparable<*> {
    override fun invoke(event: JSONObject): Comparable<*> =
        if (event.optString("state") == "in") 0 else 1
}
