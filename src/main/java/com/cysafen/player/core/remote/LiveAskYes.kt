/*
 * Accepting the live prompt clears the pending ask, then marks agreement and goes live only if the
 * server is still live.
 */
package com.cysafen.player.core.remote

import android.content.Context

internal class LiveAskYes(
    private val context: Context,
    private val who: String,
) : () -> Unit {
    override fun invoke() {
        HelpSession.asked = false
        if (HelpSession.serverLive) {
            HelpSession.agreed = true
            HelpSession.goLive(context, who)
        }
    }
}
