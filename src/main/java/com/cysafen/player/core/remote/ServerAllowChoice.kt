/*
 * Marks agreement locally at once, then on HelpSession.scope sends an rm_help allow call for this
 * device and calls RemoteAgent.poke.
 */
package com.cysafen.player.core.remote

import android.content.Context
import kotlinx.coroutines.launch

internal class ServerAllowChoice(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        HelpSession.agreed = true
        HelpSession.scope.launch {
            // A failed call is swallowed, so poke still runs.
            runCatching {
                RemoteAgent.call(
                    "rm_help",
                    "device_id" to RemoteAgent.deviceId(context),
                    "op" to "allow",
                )
            }
            RemoteAgent.poke()
        }
    }
}
