package com.cysafen.player.features.dashboard.home

/** Simple Grouping adapter over an Iterable of strings (= keyOf(elem) == elem). */
internal class CategoryGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each string is its own key, so eachCount() yields per-string occurrence counts.
     */
    override fun keyOf(element: String): String = element
}
