/*
 * Resets the overlay query to an empty string through setQuery.
 */
package com.cysafen.player.features.search

internal class ClearQueryAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        with(overlay) { setQuery("") }
    }
}
