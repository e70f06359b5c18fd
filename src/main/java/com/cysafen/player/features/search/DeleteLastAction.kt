/*
 * Removes the query's last character, and an empty query simply stays empty.
 */
package com.cysafen.player.features.search

internal class DeleteLastAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        with(overlay) { setQuery(query.dropLast(1)) }
    }
}
