/*
 * A stop action that ends the help session from the given activity.
 */
package com.cysafen.player.core.remote

import android.app.Activity

internal class StopAskAction(
    private val act: Activity,
) : () -> Unit {
    override fun invoke() {
        HelpSession.stop(act)
    }
}
