/*
 * Starts or finishes activities between top-level tabs and applies the same fade animation pair
 * after each, choosing the open or close transition type.
 */
package com.cysafen.player.core.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.cysafen.player.R

object TabNav {
    /** Hand off to another top-level tab with the shared fade. */
    fun go(from: Activity, intent: Intent, finishFrom: Boolean = false) {
        from.startActivity(intent)
        if (finishFrom) from.finish()
        fade(from, next = true)
    }

    /** Leave a tab with the shared fade. */
    fun close(from: Activity) {
        from.finish()
        fade(from, next = false)
    }

    private fun fade(a: Activity, next: Boolean) {
        if (Build.VERSION.SDK_INT >= 34) {
            a.overrideActivityTransition(
                if (next) Activity.OVERRIDE_TRANSITION_OPEN else Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.tab_fade_in, R.anim.tab_fade_out)
        }
        // This runs on every API level, so on 34 and newer both this call and the override above
        // take effect.
        @Suppress("DEPRECATION") a.overridePendingTransition(R.anim.tab_fade_in, R.anim.tab_fade_out)
    }
}
