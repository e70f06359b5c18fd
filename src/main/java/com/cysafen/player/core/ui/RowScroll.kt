package com.cysafen.player.core.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.HorizontalScrollView

/**
 * Horizontal row scroller that scrolls a focused child only as far as needed to show it,
 * clamped to the content width.
 */
open class RowScroll(context: Context) : HorizontalScrollView(context) {
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val viewportStart = scrollX + paddingLeft
        val viewportEnd = scrollX + width - paddingRight
        val delta = when {
            // For a child wider than the viewport, the smaller delta keeps its left edge in view.
            rect.right > viewportEnd -> minOf(
                rect.right - viewportEnd,
                rect.left - viewportStart,
            )
            rect.left < viewportStart -> rect.left - viewportStart
            else -> 0
        }
        val contentEnd = maxOf(0,
            (getChildAt(0)?.width ?: 0) - (width - paddingLeft - paddingRight)
        )
        // Child 1000 wide, viewport 400, scrollX 500 gives contentEnd 600, so delta stays within
        // -500..100.
        return delta.coerceIn(-scrollX, maxOf(0, contentEnd - scrollX))
    }
}
