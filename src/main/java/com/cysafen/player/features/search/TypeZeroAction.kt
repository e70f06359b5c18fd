/*
 * Appends the digit zero to the overlay query through type.
 */
package com.cysafen.player.features.search

internal class TypeZeroAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        overlay.type("0")
    }
}
