/*
 * Orders a league's upcoming games by start ascending; missing start counts as zero.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class LeagueComingUpStartComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("start"), b.optLong("start"))
}
