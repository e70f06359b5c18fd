/*
 * Orders event JSON objects by start ascending; a missing start sorts as zero.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class EventStartComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("start"), b.optLong("start"))
}
