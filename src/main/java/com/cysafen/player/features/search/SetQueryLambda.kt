/*
 * Callable object that passes one fixed query to the overlay's setQuery.
 */
package com.cysafen.player.features.search

internal class SetQueryLambda(private val overlay: SearchOverlay, private val query: String) {
    operator fun invoke() = overlay.setQuery(query)
}
