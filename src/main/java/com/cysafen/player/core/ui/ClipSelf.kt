package com.cysafen.player.core.ui

import android.graphics.Rect
import android.view.View

/**
 * Bounds-only clip for a view whose own `background` already defines the shape.
 * Re-clips on every layout change so no state is retained.
 */
object ClipSelf {
    fun <V : View> on(v: V): V {
        v.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val cb = view.clipBounds
            // Only right and bottom are compared, so existing bounds with a nonzero left or top
            // but the right size are kept.
            if (cb == null || cb.right != view.width || cb.bottom != view.height)
                view.clipBounds = Rect(0, 0, view.width, view.height)
        }
        // Returns the same view so the call can wrap a constructor inline.
        return v
    }
}
