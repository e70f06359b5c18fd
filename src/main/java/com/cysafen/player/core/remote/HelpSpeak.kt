package com.cysafen.player.core.remote

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks the on-screen menu text aloud with the local text-to-speech engine
 * (US English).
 */
object HelpSpeak {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var waiting: String? = null

    fun say(c: Context, text: String) {
        if (text.isBlank()) return
        if (tts == null) {
            // Stored before the engine exists, because the init callback may run at any time
            // afterwards. Only the latest text is kept.
            waiting = text
            tts = runCatching {
                TextToSpeech(c.applicationContext) { status ->
                    ready = status == TextToSpeech.SUCCESS
                    if (ready) {
                        runCatching { tts?.language = Locale.US }
                        waiting?.let { speak(it) }
                    }
                    // Cleared even when init failed. The engine then stays non-null but not ready,
                    // so later calls only store text until stop() resets it.
                    waiting = null
                }
            }.getOrNull()
        } else if (ready) {
            speak(text)
        } else {
            waiting = text // still initialising — speaks as soon as it's ready
        }
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH so new text replaces whatever is still being spoken.
        runCatching { tts?.speak(text.take(300), TextToSpeech.QUEUE_FLUSH, null, "xc-help") }
    }

    /**
     * Resetting tts to null makes the next say() build a fresh engine.
     */
    fun stop() {
        runCatching { tts?.stop(); tts?.shutdown() }
        tts = null; ready = false; waiting = null
    }
}
