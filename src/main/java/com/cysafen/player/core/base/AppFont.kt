/*
 * Gives every TextView under a window a HomeFont typeface of matching weight, after installing
 * FocusRoom, EdgeStop and LocalKeys on that window. install converts the decor view once and then
 * again on each global layout pass. fix skips faces HomeFont already owns, so repeated passes
 * leave converted views alone.
 */
package com.cysafen.player.core.base

import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.cysafen.player.core.remote.LocalKeys
import com.cysafen.player.core.ui.EdgeStop
import com.cysafen.player.core.ui.FocusRoom
import com.cysafen.player.features.dashboard.home.HomeFont

object AppFont {

    fun install(window: Window) {
        FocusRoom.install(window)
        EdgeStop.install(window)
        LocalKeys.track(window)
        val root = window.decorView
        apply(root)
        // Re-apply on every global layout pass so views added later get the font too.
        root.viewTreeObserver.addOnGlobalLayoutListener { apply(root) }
    }

    fun apply(v: View) {
        if (v is TextView) fix(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) apply(v.getChildAt(i))
        }
    }

    private fun fix(tv: TextView) {
        val t = tv.typeface
        // Already a Home Font typeface — leave it untouched.
        if (HomeFont.owns(t)) return
        // Leave explicit monospace typefaces alone.
        if (t == Typeface.MONOSPACE || (t != null && t == Typeface.create(Typeface.MONOSPACE, t.style))) return
        val weight = if (t != null) {
            // Below API 28 there is no Typeface.weight, so a bold face maps to 700 and any other
            // face to 400.
            if (Build.VERSION.SDK_INT >= 28) t.weight else if (t.isBold) 700 else 400
        } else 400
        // The weight is clamped: a 300 light face gets 400, and a 900 black face gets 800.
        tv.typeface = HomeFont.of(tv.context, weight.coerceIn(400, 800))
    }
}
