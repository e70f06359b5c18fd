/*
 * Wraps the overlay's voiceKeyboard method as a zero-argument callback.
 */
package com.cysafen.player.features.search

internal class VoiceKeyboardAction(private val overlay: SearchOverlay) : () -> Unit {
    override fun invoke() {
        overlay.voiceKeyboard()
    }
}
