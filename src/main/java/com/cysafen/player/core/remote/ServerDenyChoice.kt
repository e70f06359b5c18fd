/*
 * Denying resets the pending ask, state and agreement and refreshes the bars before reporting a
 * deny to rm_help in the background.
 */
package com.cysafen.player.core.remote

import android.content.Context
import kotlinx.coroutines.launch

internal class ServerDenyChoice(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        HelpSession.asked = false
        HelpSession.state = ""
        HelpSession.agreed = false
        HelpSession.refreshBars()
        HelpSession.scope.launch {
            // Failures of the deny call are ignored, since local state is already reset.
            runCatching {
                RemoteAgent.call(
                    "rm_help",
                    "device_id" to RemoteAgent.deviceId(context),
                    "op" to "deny",
                )
            }
        }
    }
}
