/*
 * Sends the code, email and device model to otp-verify. On ok the response goes to pickLine.
 * Otherwise it restores the button, clears the field and shows a message chosen by the error code.
 */
package com.cysafen.player.features.login.email

import android.os.Build
import org.json.JSONObject

/** Verify the code and pick a line on success. */
internal suspend fun EmailSignIn.submitCode(code: String, ui: EmailSignIn.Inline) {
    val r = call("otp-verify", JSONObject().put("email", email).put("code", code).put("device", Build.MODEL ?: ""))
    checking = false
    // Drops the result if the screen left the code step while the call ran.
    if (step != "code") return
    if (r?.optBoolean("ok") == true) { pickLine(r); return }
    idle(ui.go, "Log in"); ui.field.setText("")
    val msg = when (r?.optString("error")) {
        "bad_code" -> "Please enter all 6 digits of the code."
        "wrong_code" -> "That code is incorrect or has expired. Check the latest email, or resend the code."
        "slow_down" -> "Too many attempts. Please wait a few minutes, then resend the code."
        // Null only when call returned no response.
        null -> "We couldn't reach the server. Check your internet connection and try again."
        else -> r!!.optString("message").ifBlank { "Something went wrong on our side. Please try again in a moment." }
    }
    say(msg, 2); ui.field.requestFocus()
}
