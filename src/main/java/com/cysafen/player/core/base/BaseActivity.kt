package com.cysafen.player.core.base

import android.app.Dialog
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Make a dialog window immersive (hide the status/navigation bars) and install
 * [AppFont] on it.
 */
fun <T : Dialog> T.xcImmersive(): T {
    // A dialog without a window is returned unchanged.
    window?.let {
        val ctrl = WindowInsetsControllerCompat(it, it.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars only temporarily.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        AppFont.install(it)
    }
    // Returns the dialog itself for chaining.
    return this
}
