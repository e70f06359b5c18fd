/*
 * Wraps the overlay's speak method as a zero-argument callback.
 */
package com.cysafen.player.features.search

internal class SpeakAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        overlay.speak()
    }
}
