/*
 * Posts the reply in the background, shows a toast on the top screen if one exists, then kicks
 * HelpSession whether or not sending worked.
 */
package com.cysafen.player.core.remote

import android.widget.Toast
import kotlinx.coroutines.launch

/** Sends the typed text to support. */
fun RemoteAgent.reply(text: String) {
    scope.launch {
        val ok = runCatching {
            call("rm_reply", "device_id" to deviceId(app), "text" to text)
        }.isSuccess
        top?.let {
            Toast.makeText(it, if (ok) "Sent to support" else "Could not send - please try again", Toast.LENGTH_SHORT).show()
        }
        HelpSession.kick()
    }
}
