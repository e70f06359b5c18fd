/*
 * Wraps the overlay's dismiss method as a zero-argument callback.
 */
package com.cysafen.player.features.search

internal class DismissAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        overlay.dismiss()
    }
}
