/*
 * Refusing the live prompt clears the pending ask, records the refusal and stops the session.
 */
package com.cysafen.player.core.remote

import android.content.Context

internal class LiveAskNo(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        HelpSession.asked = false
        HelpSession.refusedLive = true
        HelpSession.stop(context)
    }
}
