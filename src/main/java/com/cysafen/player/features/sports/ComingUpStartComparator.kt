/*
 * Orders game JSON objects by start, earliest first; a missing start counts as zero.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class ComingUpStartComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("start"), b.optLong("start"))
}
