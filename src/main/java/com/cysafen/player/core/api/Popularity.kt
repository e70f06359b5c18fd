package com.cysafen.player.core.api

/**
 * Orders items by audience (support action "popular": stream_id to viewers).
 */
object Popularity {
    /** Most viewed first; ties keep their order and unscored items come last. */
    fun <T> rank(items: List<T>, scores: Map<Int, Int>, id: (T) -> Int): List<T> =
        items.sortedByDescending { scores[id(it)] ?: -1 }
}
