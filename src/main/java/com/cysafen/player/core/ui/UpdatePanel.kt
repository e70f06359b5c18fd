/*
 * Builds a dialog entirely in code with a title, a note, three labelled rows each followed by a
 * progress bar, and a footer line. Callers address the rows by index 0 to 2 through progress,
 * complete and failed, and any other index is ignored. failed and success write the footer and
 * make the dialog cancelable, so BACK closes it only after one of them has been called. Sizes are
 * given in dp and converted with the screen density.
 */
package com.cysafen.player.core.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cysafen.player.core.base.xcImmersive
import com.cysafen.player.features.dashboard.home.HomeFont

/**
 * The full-update panel: three steps (0 Channels, 1 Guide download, 2 Saving), each with a
 * progress bar and a status, and a closing line. Built in code; not cancelable while it works.
 */
class UpdatePanel(act: Activity) : Dialog(act) {

    private val d = act.resources.displayMetrics.density
    private val textMain = 0xFFF2F3F5.toInt()
    private val textSub = 0xFFB8BDC7.toInt()
    private val accent = 0xFF06C5E2.toInt()
    private val bad = 0xFFFF8A80.toInt()

    private class Step(val status: TextView, val bar: ProgressBar)

    private val steps = ArrayList<Step>()
    private val footer: TextView

    /**
     * The result is truncated toward zero: at density 2.0, dp(28) is 56 px, and at 1.5, dp(3) is 4
     * px.
     */
    private fun dp(v: Int) = (v * d).toInt()

    private fun text(s: String, size: Float, color: Int, weight: Int) = TextView(context).apply {
        text = s
        // The size is scaled by density in pixels and not by text units, so the system font scale
        // does not change it. For example, 20f is 40 px at density 2.0.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * d)
        setTextColor(color)
        typeface = HomeFont.of(context, weight)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
            background = GradientDrawable().apply { setColor(0xF0121820.toInt()); cornerRadius = 16f * d }
        }
        box.addView(text("Updating channels and TV Guide", 20f, textMain, 700))
        box.addView(text("This runs once and can take a few minutes.", 13f, textSub, 500),
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4); bottomMargin = dp(12) })
        for (label in listOf("Channels", "Guide download", "Saving")) {
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // Width 0 with weight 1 gives the label all the free space and pushes the status to
            // the right edge.
            row.addView(text(label, 15f, textMain, 600), LinearLayout.LayoutParams(0, -2, 1f))
            val status = text("Waiting", 13f, textSub, 500)
            row.addView(status)
            val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progressTintList = android.content.res.ColorStateList.valueOf(accent)
            }
            box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            box.addView(bar, LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(6) })
            steps += Step(status, bar)
        }
        footer = text("", 14f, textMain, 600)
        box.addView(footer, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16) })
        setContentView(box, android.view.ViewGroup.LayoutParams(dp(460), -2))
        // A transparent window background leaves only the rounded box visible.
        window?.setBackgroundDrawable(ColorDrawable(0))
        xcImmersive()
    }

    /** [percent] done on [step]. */
    fun progress(step: Int, percent: Int) {
        // An index outside 0 to 2 returns without any change.
        val s = steps.getOrNull(step) ?: return
        // Out-of-range values are clamped, so 120 shows as 100% and -5 as 0%.
        val p = percent.coerceIn(0, 100)
        s.bar.progress = p
        s.status.setTextColor(accent)
        s.status.text = "$p%"
    }

    /** [step] finished; [text] is its result, e.g. "12,345 channels". */
    fun complete(step: Int, text: String) {
        val s = steps.getOrNull(step) ?: return
        s.bar.progress = 100
        s.status.setTextColor(accent)
        // The status becomes a check mark followed by the caller's text, and the bar is filled.
        s.status.text = "\u2713 $text"
    }

    /** [step] failed with [msg]; the panel can be closed now. */
    fun failed(step: Int, msg: String) {
        val s = steps.getOrNull(step) ?: return
        // The bar keeps its last progress, and only the status and footer turn red.
        s.status.setTextColor(bad)
        s.status.text = "Failed"
        footer.setTextColor(bad)
        footer.text = "Update failed: $msg\nPress BACK to close."
        setCancelable(true)
    }

    /** Everything is done: shows [text] as the closing line. */
    fun success(text: String) {
        footer.setTextColor(textMain)
        footer.text = text
        // The dialog becomes cancelable only here or in failed.
        setCancelable(true)
    }
}
