package com.cysafen.player.core.base

import android.app.Activity
import android.content.Context
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.min

/**
 * Screen scaler. Views are sized in dp, so overriding the density scales them
 * too: `wrap()` computes the density at which the screen's shorter side spans
 * DESIGN_SHORT_DP dp, so the layout fits every screen the same way. If the
 * context already has that density and a font scale of 1, it is returned
 * untouched; otherwise the font scale is reset to 1 as well.
 */
object UiScale {

    const val DESIGN_SHORT_DP = 540f   // the shorter side of the TV canvas, in dp

    fun wrap(base: Context): Context {
        // Use the screen's shorter side so the result doesn't depend on orientation.
        val dm = base.resources.displayMetrics
        val shortPx = min(dm.widthPixels, dm.heightPixels)
        // Zero-size metrics fall back to the unscaled context.
        if (shortPx <= 0) return base
        val cfg = android.content.res.Configuration(base.resources.configuration)
        // Density that fits DESIGN_SHORT_DP dp across the shorter side.
        val targetDensity = ((shortPx / DESIGN_SHORT_DP) * 160).toInt()
        // Returning the same context avoids creating a new configuration context when nothing
        // changes.
        if (cfg.densityDpi == targetDensity && cfg.fontScale == 1f) return base
        cfg.densityDpi = targetDensity
        cfg.fontScale = 1f   // ignore the system font scale
        // Screen size in dp at the new density (dp scale = density / 160).
        val wDp = (dm.widthPixels * 160f / targetDensity).toInt()
        // A 1920×1080 screen at 320 dpi becomes 960×540 dp.
        val hDp = (dm.heightPixels * 160f / targetDensity).toInt()
        cfg.screenWidthDp = wDp
        cfg.screenHeightDp = hDp
        // Recomputed so sw-qualified resources match the new density.
        cfg.smallestScreenWidthDp = min(wDp, hDp)
        return base.createConfigurationContext(cfg)
    }

    fun immersive(act: Activity) {
        WindowCompat.setDecorFitsSystemWindows(act.window, false)
        val c = WindowInsetsControllerCompat(act.window, act.window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        // Swiped-in bars show briefly, then hide again.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        AppFont.install(act.window)   // apply the app font to the window
    }
}
