/*
 * Sorts a league's results newest first by end, falling back to start when end is absent or not
 * positive.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class LeagueResultsEndComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Operands come from b then a to reverse the order.
        val left = b.optLong("end").takeIf { it > 0L } ?: b.optLong("start")
        val right = a.optLong("end").takeIf { it > 0L } ?: a.optLong("start")
        return compareValues(left, right)
    }
}
