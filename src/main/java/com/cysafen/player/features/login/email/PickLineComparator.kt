/*
 * Wraps a comparator and breaks its ties by expires_at, with the later value first.
 */
package com.cysafen.player.features.login.email

import org.json.JSONObject

class PickLineComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = comparator.compare(a, b)
        return if (first != 0) first else {
            // ties: the later expires_at comes first
            compareValues((b as JSONObject).optString("expires_at"), (a as JSONObject).optString("expires_at"))
        }
    }
}
