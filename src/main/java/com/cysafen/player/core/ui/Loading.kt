package com.cysafen.player.core.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cysafen.player.R

/**
 * Global loading treatment: every status line whose text starts with "Loading" gets a
 * continuously turning spinner drawable above the text while it is visible and attached.
 * The spinner is toggled live from the text's content, visibility and attach state.
 */
object Loading {

  fun attach(line: TextView) {
    val d = line.resources.displayMetrics.density
    val size = (34 * d).toInt()  // 34dp
    // Mutated so level changes don't reach other users of the same drawable; with no drawable,
    // attach does nothing.
    val spin = ContextCompat.getDrawable(line.context, R.drawable.xc_spinner)?.mutate() ?: return
    // setCompoundDrawables draws with these bounds, so they must be set first.
    spin.setBounds(0, 0, size, size)
    val anim = ObjectAnimator.ofInt(spin, "level", 0, 10000).apply {
      duration = 1100
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
    }
    // Redraw the line on every frame so the level change of the spinner shows.
    anim.addUpdateListener { line.invalidate() }

    // Gravity is captured once at attach and restored whenever the spinner is removed.
    val baseGravity = line.gravity
    fun show() {
      val t = line.text
      val loading = t.startsWith("Loading", ignoreCase = true) && line.visibility == View.VISIBLE && line.isAttachedToWindow
      if (loading) {
        // Index 1 is the top drawable; an identity check avoids resetting it on every call.
        if (line.compoundDrawables[1] !== spin) {
          line.setCompoundDrawables(null, spin, null, null)
          line.compoundDrawablePadding = (12f * d).toInt()
          line.gravity = Gravity.CENTER_HORIZONTAL
        }
        // The guard keeps a running spin from restarting at level 0.
        if (!anim.isStarted) anim.start()
      } else {
        if (line.compoundDrawables[1] === spin) {
          line.setCompoundDrawables(null, null, null, null)
          line.gravity = baseGravity
        }
        if (anim.isStarted) anim.cancel()
      }
    }

    // Text changes, attach state and every layout pass all re-check the spinner;
    // show() is idempotent, so repeated calls cause no drawable churn.
    line.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) = show()
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    line.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) = show()
      // Reattaching calls show(), which starts the spin again.
      override fun onViewDetachedFromWindow(v: View) { anim.cancel() }
    })
    val onLayout = ViewTreeObserver.OnGlobalLayoutListener { show() }
    // The layout listener is removed again when the view detaches.
    line.viewTreeObserver.addOnGlobalLayoutListener(onLayout)
    line.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {}
      override fun onViewDetachedFromWindow(v: View) {
        // Removing throws IllegalStateException if this observer is no longer alive; that failure
        // is ignored.
        runCatching { v.viewTreeObserver.removeOnGlobalLayoutListener(onLayout) }
      }
    })
    // Applies the current text at once, before any listener fires.
    show()
  }
}
