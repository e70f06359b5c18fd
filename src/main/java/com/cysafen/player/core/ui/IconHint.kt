package com.cysafen.player.core.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cysafen.player.features.dashboard.home.HomeFont

/**
 * Popover hint for icon-only controls. Shown on focus, since D-pad navigation has no
 * pointer hover, and anchored just below (or above) the icon in the Activity's decor view.
 */
object IconHint {
  /** Tag on hint views so hideAll() can sweep without holding references. */
  private const val TAG = "xc_icon_hint"

  fun attach(icon: View, label: String, above: Boolean = false) = attach(icon, above) { label }

  /** Variant whose label is computed each time the hint is shown. */
  fun attach(icon: View, above: Boolean = false, label: () -> String) {
    // Chains the existing listener so earlier focus handling still runs.
    val prev = icon.onFocusChangeListener
    icon.setOnFocusChangeListener { v, focused ->
      prev?.onFocusChange(v, focused)
      if (focused) show(v, label(), above) else hide(v)
    }
  }

  /** Shows the hint again for a focused icon, e.g. after its label changed. */
  fun refresh(icon: View) {
    // Re-runs the listener, which hides and re-shows the hint with a fresh label; does nothing
    // when not focused.
    if (icon.isFocused) icon.onFocusChangeListener?.onFocusChange(icon, true)
  }

  /** Removes every live hint from an Activity's decor view. */
  fun hideAll(a: Activity) {
    val root = (a.window?.decorView as? ViewGroup) ?: return
    // Walks backwards so removals don't shift the indices still to visit.
    for (i in root.childCount - 1 downTo 0) {
      if (root.getChildAt(i).tag == TAG) root.removeViewAt(i)
    }
  }

  private fun show(icon: View, label: String, above: Boolean) {
    // A context that is not an Activity shows no hint.
    val a = icon.context as? Activity ?: return
    val root = (a.window?.decorView as? ViewGroup) ?: return
    // Removes every hint in the window, so at most one is shown at a time.
    hide(icon)
    val dm = a.resources.displayMetrics
    // Sizes shrink on screens smaller than 960x400 dp.
    fun u(dp: Float) = dp * dm.density * minOf(1f, minOf(dm.widthPixels / dm.density / 960f, dm.heightPixels / dm.density / 400f))
    val hint = TextView(a).apply {
      tag = TAG
      text = label
      setTextSize(TypedValue.COMPLEX_UNIT_PX, u(12f))
      setTextColor(0xFFF2F3F5.toInt())
      // Weight 700 of the home font.
      typeface = HomeFont.of(a, 700)
      setPadding(u(10f).toInt(), u(5f).toInt(), u(10f).toInt(), u(5f).toInt())
      background = GradientDrawable().apply {
        setColor(0xE6121820.toInt())
        cornerRadius = u(12f)
        setStroke(u(1f).toInt().coerceAtLeast(1), 0x33FFFFFF)
      }
      alpha = 0f
      elevation = u(20f)
    }
    root.addView(hint, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    // Posted so the hint is measured before placing it; focus may also have moved meanwhile.
    hint.post {
      if (!icon.hasFocus() && !icon.isFocused) {
        root.removeView(hint); return@post
      }
      val loc = IntArray(2); icon.getLocationInWindow(loc)
      val left = loc[0] + icon.width / 2f - hint.width / 2f
      // Example below: icon at y=100, height 50, u(8)=8 gives top = 100 + 54 + 8 = 162.
      val top = if (above) { loc[1] - icon.height * 0.04f - u(8f) - hint.height } else loc[1] + icon.height * 1.08f + u(8f)
      hint.translationX = left.coerceIn(u(12f), root.width - hint.width - u(12f))
      // Starts 4 units toward the icon and slides to its place while fading in.
      hint.translationY = top + (if (above) u(4f) else -u(4f))
      hint.animate().alpha(1f).translationY(top).setDuration(140).start()
    }
  }

  private fun hide(icon: View) {
    val root = ((icon.context as? Activity)?.window?.decorView as? ViewGroup) ?: return
    for (i in root.childCount - 1 downTo 0) {
      if (root.getChildAt(i).tag == TAG) root.removeViewAt(i)
    }
  }
}
