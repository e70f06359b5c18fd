/*
 * Loops once a second, keeping the resend button disabled and dimmed with the seconds left until
 * 30 seconds after lastSent.
 */
package com.cysafen.player.features.login.email

import kotlinx.coroutines.delay

/** Resend ticker: disabled for 30s after each code send. */
internal suspend fun EmailSignIn.runCountdown(ui: EmailSignIn.Inline) {
    while (true) {
        // Elapsed time is truncated to whole seconds, so 12.9s elapsed gives 30 - 12 = 18 left.
        val left = 30 - (((System.currentTimeMillis() - lastSent) / 1000).toInt())
        if (left <= 0) { idle(ui.again, "Resend code"); return }
        ui.again.isEnabled = false
        ui.again.alpha = 0.55f
        ui.again.text = "Resend in ${left}s"
        delay(1_000)
    }
}
