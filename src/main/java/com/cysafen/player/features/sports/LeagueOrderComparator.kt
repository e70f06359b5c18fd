package com.cysafen.player.features.sports

import org.json.JSONObject

/**
 * Equal orders compare as 0, so a stable sort keeps their feed order.
 */
class LeagueOrderComparator : Comparator<JSONObject> {
    // Lower order renders first; leagues without an order count as 999.
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optInt("order", 999), b.optInt("order", 999))
}
