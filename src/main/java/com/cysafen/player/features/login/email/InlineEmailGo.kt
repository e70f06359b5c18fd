/*
 * Asks the server to email a one-time code to the typed address. It uses the signup action only
 * when both trial and billing are on. On ok it records the send time that the resend countdown
 * reads, then moves to the code step. Otherwise it restores the button and shows a message chosen
 * by the error code.
 */
package com.cysafen.player.features.login.email

import com.cysafen.player.core.install.Install
import org.json.JSONObject

/** Request the one-time send for the typed email (login path unless trial). */
internal suspend fun EmailSignIn.requestCode(address: String, ui: EmailSignIn.Inline) {
    val action = if (trial && Install.billing) "signup" else "otp"
    val r = call(action, JSONObject().put("email", address))
    // Checked before the result is used, so a late reply cannot change a screen that has moved on.
    if (step != "email") return                 // screen left while awaiting
    if (r?.optBoolean("ok") == true) { lastSent = System.currentTimeMillis(); inlineCode(); return }
    idle(ui.go, goLabel())
    val msg = when (r?.optString("error")) {
        "slow_down" -> "Too many codes requested. Please wait a few minutes and try again."
        "bad_email" -> "Please enter a valid email address, for example name@gmail.com."
        "not_found" -> if (Install.billing) "We couldn't find an account with this email. Check the spelling - or, if you are new, select Order Trial below."
                       else "We couldn't find an account with this email. Check the spelling, or contact your provider."
        null -> "We couldn't reach the server. Check your internet connection and try again."
        else -> r!!.optString("message").ifBlank { "Something went wrong on our side. Please try again in a moment." }
    }
    say(msg, 2); ui.field.requestFocus()
}
