package com.cysafen.player.core.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

/**
 * Focus "room" for D-pad remotes.
 *
 * Gives the nearest scroller around a focused view enough padding, and turns off
 * clipping on the views between, so the focused item can grow without being cut
 * at the scroller's edges.
 *
 * Install once per Activity window (or Dialog window); a global focus listener
 * handles every focus change in that window. Marker-tagged so re-entry never
 * double-applies.
 */
object FocusRoom {
    /**
     * Used as a marker on the decor view by install and on each scroller by pad; the two uses
     * never share a view.
     */
    private const val TAG_DONE = 1311043781

    // One-shot marker for clipEnds, kept apart from TAG_DONE on the same view.
    private const val TAG_ENDS = 1311043782

    /** Room around a focused item, in dp. */
    private const val ROOM = 12

    /** Adds the global focus listener to the window; does nothing if already installed. */
    fun install(window: Window?) {
        val decor = window?.decorView ?: return
        // getTag returns Any?, so only an explicit true counts as installed.
        if (decor.getTag(TAG_DONE) == true) return
        decor.setTag(TAG_DONE, true)
        decor.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null) room(newFocus)
        }
    }

    fun install(dialog: Dialog) = install(dialog.window)

    /** Walk up to the nearest scroller and room it. Cheap: stops at first hit. */
    fun room(v: View) {
        val density = v.resources.displayMetrics.density
        var p = v.parent
        var depth = 0
        // Looks at most 12 levels up; every non-scroller on the way is unclipped.
        while (p is ViewGroup && depth < 12) {
            if (p is RecyclerView || p is ScrollView || p is NestedScrollView || p is HorizontalScrollView) {
                // 12 dp at density 2.0 gives 24 px; at 1.5 gives 18 px, with the fraction
                // truncated.
                val room = (ROOM * density).toInt()
                pad(p, room)
                // Vertical RecyclerViews also draw past their left and right edges.
                clipEnds(p, room)
                // Unclip a few levels above the scroller as well.
                unclipUp(p.parent, 6)
                // Only the nearest scroller is roomed; outer scrollers keep their own padding and
                // clipping.
                return
            }
            unclip(p); p = p.parent
            depth++
        }
    }

    /** Turns off clipping on up to [levels] ancestors, stopping at the next scroller. */
    private fun unclipUp(start: ViewParent?, levels: Int) {
        var cur = start
        var hops = 0
        while (cur is ViewGroup && hops < levels) {
            // Stops at the next scroller so outer scrollers keep clipping their content.
            if (cur is RecyclerView || cur is ScrollView || cur is NestedScrollView || cur is HorizontalScrollView) break
            unclip(cur)
            cur = cur.parent
            hops++
        }
    }

    private fun unclip(g: ViewGroup?) {
        if (g == null) return
        g.clipChildren = false
        g.clipToPadding = false
    }

    /**
     * Widens the clip bounds of a vertical RecyclerView by [side] on the left and right,
     * and keeps them in step with every layout change.
     */
    private fun clipEnds(g: ViewGroup, side: Int) {
        // The marker is set only after these checks, so a RecyclerView with no layout manager yet
        // is retried on a later focus.
        if (g !is RecyclerView) return
        val lm = g.layoutManager
        if (lm == null || !lm.canScrollVertically()) return
        if (g.getTag(TAG_ENDS) == true) return
        g.setTag(TAG_ENDS, true)
        // Example: width 1000 and side 24 give clip bounds from -24 to 1024.
        fun set() { g.clipBounds = Rect(-side, 0, g.width + side, g.height) }
        set()
        // The TAG_ENDS marker means this listener is added once per RecyclerView.
        g.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> set() }
    }

    /**
     * Raises the scroller's padding to at least [room] on the sides and half of it on
     * top and bottom, and takes the added amount off its margins so it keeps its place.
     * One-shot per scroller.
     */
    private fun pad(g: ViewGroup, room: Int) {
        // Runs on every focus, even after the one-shot marker below is set.
        g.clipToPadding = false
        if (g.getTag(TAG_DONE) == true) return
        g.setTag(TAG_DONE, true)

        // Shortfall to reach room: padding 8 with room 24 gives 16; padding 30 gives 0.
        fun Int.short() = (room - this).coerceAtLeast(0)
        val sl = g.paddingLeft.short()
        val sr = g.paddingRight.short()
        // Top and bottom only need half the room.
        val st = (room / 2 - g.paddingTop).coerceAtLeast(0)
        val sb = (room / 2 - g.paddingBottom).coerceAtLeast(0)
        // The marker is already set, so a scroller with enough padding is never checked again.
        if (sl + sr + st + sb == 0) return

        (g.parent as? ViewGroup)?.let { unclip(it) }
        g.setPadding(g.paddingLeft + sl, g.paddingTop + st, g.paddingRight + sr, g.paddingBottom + sb)
        val lp = g.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            // Negative margins cancel the added padding, so the content stays where it was.
            lp.leftMargin -= sl
            lp.rightMargin -= sr
            lp.topMargin -= st
            lp.bottomMargin -= sb
            lp.marginStart = lp.leftMargin
            lp.marginEnd = lp.rightMargin
            // Reassigning the params triggers a new layout with the changed margins.
            g.layoutParams = lp
        }
    }
}
