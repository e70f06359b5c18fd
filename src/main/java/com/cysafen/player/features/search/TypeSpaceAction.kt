/*
 * Appends a single space to the overlay query through type.
 */
package com.cysafen.player.features.search

internal class TypeSpaceAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        overlay.type(" ")
    }
}
