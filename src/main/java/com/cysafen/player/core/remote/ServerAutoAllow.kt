/*
 * Turns on auto-allow until 24 hours from now (24 × 3,600,000 ms = 86,400,000 ms), then runs the
 * wrapped allow action.
 */
package com.cysafen.player.core.remote

import android.content.Context

internal class ServerAutoAllow(
    private val context: Context,
    private val allow: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        HelpSession.setAutoAllow(context.applicationContext, System.currentTimeMillis() + 24L * 3_600_000L)
        allow()
    }
}
