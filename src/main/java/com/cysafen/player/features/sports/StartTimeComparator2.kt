package com.cysafen.player.features.sports

import org.json.JSONObject

class StartTimeComparator2 : Comparator<JSONObject> {
    /**
     * Ascending by start; games without a start read as 0, first.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("start"), b.optLong("start"))
}
