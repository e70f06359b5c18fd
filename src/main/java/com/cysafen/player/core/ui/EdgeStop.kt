package com.cysafen.player.core.ui

import android.app.Activity
import android.graphics.Rect
import android.view.ActionMode
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.SeekBar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysafen.player.core.base.BaseActivity

/**
 * D-pad focus that STOPS at a container's edges instead of leaking to a
 * neighbouring section.
 *
 * We ask FocusFinder what WOULD be next and veto the move when focus is at
 * the end of its list, or when that next target isn't level with the current
 * row or column. Wrap-around is never introduced.
 */
object EdgeStop {

    /** View tag key marking a decor view whose window callback is already wrapped. */
    private const val TAG = 1311043783

    /**
     * Pure decision: returns true when the key event should be consumed so focus
     * does not move. UP is never vetoed.
     */
    fun handle(focus: View?, e: KeyEvent): Boolean {
        // Releases always pass through. Held-key repeats arrive as ACTION_DOWN and are judged like
        // a first press.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        val dir = when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        val f = focus ?: return false
        val horizontal = dir == View.FOCUS_LEFT || dir == View.FOCUS_RIGHT
        // A slider owns its left/right (value step), and a text field's left/right
        // edits its own text; let the widget handle them itself.
        if (horizontal && (f is EditText || f is SeekBar)) return false
        // Checked after the widget rule, so UP is never consumed for any view.
        if (dir == View.FOCUS_UP) return false

        val root = f.rootView as? ViewGroup ?: return false
        // A throwing FocusFinder counts as "no target", and with no target the final check
        // consumes the key.
        val next = runCatching {
            FocusFinder.getInstance().findNextFocus(root, f, dir)
        }.getOrNull()
        // Outside any list: only a sideways move to a target off this row that is
        // not itself in a list is stopped.
        val list = listFor(f, horizontal)
            ?: return horizontal && next != null && !inBeam(f, next, horizontal = true) && !inAnyList(next)
        val forward = dir == View.FOCUS_RIGHT || dir == View.FOCUS_DOWN
        if (list is RecyclerView) {
            // Not at the list's end, so the RecyclerView handles the move itself and may scroll to
            // the next item.
            if (!rvAtEnd(list, f, horizontal, forward)) return false
            // At the end, a target still inside the same list would be a wrap to another row or
            // item, so it is stopped.
            if (next != null && inside(next, list)) return true
        } else {
            // For scroll views, any focusable found within the container means focus still has
            // somewhere inside to go.
            val inList = runCatching {
                FocusFinder.getInstance().findNextFocus(list, f, dir)
            }.getOrNull()
            if (inList != null) return false
        }
        // At an edge, focus may only leave to a target level with it; having no target at all also
        // consumes the key.
        return next == null || !inBeam(f, next, horizontal)
    }

    /**
     * Wraps the window callback's dispatchKeyEvent with [handle]. Installs once per
     * window; [BaseActivity] windows are skipped.
     */
    fun install(window: Window?) {
        if (window == null) return
        if (window.context is BaseActivity) return
        val decor = window.decorView
        // The tag is set before the null-callback check, so a window without a callback is still
        // marked and never retried.
        if (decor.getTag(TAG) == true) return           // already wrapped for this window
        decor.setTag(TAG, true)
        val cb = window.callback ?: return
        window.callback = object : Window.Callback by cb {
            // When handle returns true, the original callback never sees the event.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                handle(window.currentFocus, event) || cb.dispatchKeyEvent(event)

            override fun onWindowStartingActionMode(c: ActionMode.Callback?): ActionMode? =
                cb.onWindowStartingActionMode(c)
            override fun onWindowStartingActionMode(c: ActionMode.Callback?, type: Int): ActionMode? =
                cb.onWindowStartingActionMode(c, type)
        }
    }

    /** Convenience for activities that hold their own window reference. */
    fun install(activity: Activity) = install(activity.window)

    /** Nearest ancestor container that confines traversal in the given axis, or null. */
    private fun listFor(f: View, horizontal: Boolean): ViewGroup? {
        var p = f.parent
        while (p is ViewGroup) {
            when (p) {
                is RecyclerView -> {
                    val lm = p.layoutManager
                    // A multi-column grid confines both axes; otherwise the list
                    // confines the axis it scrolls in.
                    if (lm is GridLayoutManager && lm.spanCount > 1) return p
                    // With no layout manager, or one that doesn't scroll on this axis, the search
                    // climbs to the next ancestor.
                    if (lm != null && (if (horizontal) lm.canScrollHorizontally() else lm.canScrollVertically())) return p
                }
                is HorizontalScrollView -> if (horizontal) return p
                is ScrollView, is NestedScrollView -> if (!horizontal) return p
            }
            p = p.parent
        }
        return null
    }

    /** Is focus on the last (forward) or first item of [rv] in the direction of travel? */
    private fun rvAtEnd(rv: RecyclerView, f: View, horizontal: Boolean, forward: Boolean): Boolean {
        // Focus outside any item view never counts as being at the end.
        val cv = rv.findContainingItemView(f) ?: return false
        val pos = rv.getChildAdapterPosition(cv)
        val count = rv.adapter?.itemCount ?: 0
        if (pos == RecyclerView.NO_POSITION || count == 0) return false
        val lm = rv.layoutManager
        if (lm is GridLayoutManager && lm.spanCount > 1) {
            val span = lm.spanCount
            val vertical = lm.orientation == RecyclerView.VERTICAL
            val ss = lm.spanSizeLookup
            // The fallbacks assume each item takes one span. For example, span 3 and pos 7 give
            // idx 1 and group 2.
            val idx = runCatching { ss.getSpanIndex(pos, span) }.getOrElse { pos % span }
            val groupHere = runCatching { ss.getSpanGroupIndex(pos, span) }.getOrElse { pos / span }
            val last = count - 1
            val groupLast = runCatching { ss.getSpanGroupIndex(last, span) }.getOrElse { last / span }
            // In a vertical grid, a vertical move crosses span groups (rows). A horizontal move
            // runs along the spans.
            return if (horizontal != vertical) {
                // moving across span groups: end = first/last group
                if (forward) groupHere == groupLast else groupHere == 0
            } else if (forward) {
                // moving along the spans: end = the item fills the lane, or is the last item
                val size = runCatching { ss.getSpanSize(pos) }.getOrElse { 1 }
                // For example, with span 4, idx 2 and size 2, the sum is 4, so the item fills the
                // rest of the lane.
                pos == last || idx + size >= span
            } else {
                idx == 0
            }
        }
        // plain (single-lane) list: end = first/last data item on its axis
        return if (forward) pos == count - 1 else pos == 0
    }

    private fun inAnyList(v: View): Boolean {
        var p = v.parent
        while (p is ViewGroup) {
            if (p is RecyclerView || p is ScrollView
                || p is NestedScrollView || p is HorizontalScrollView) return true
            p = p.parent
        }
        return false
    }

    private fun inside(v: View, group: View): Boolean {
        var p: Any? = v
        // This starts at v itself, so v === group also counts as inside.
        while (p is View) { if (p === group) return true; p = p.parent }
        return false
    }

    /** Do [f] and [next] overlap on the axis perpendicular to the move? */
    private fun inBeam(f: View, next: View, horizontal: Boolean): Boolean {
        val a = rectOf(f)
        val b = rectOf(next)
        return if (horizontal)
            // The comparison is strict, so views that only touch count as apart. For example, a
            // spanning 0–100 and b starting at 100 are not on the same row.
            a.top < b.bottom && b.top < a.bottom      // vertical bands overlap -> same row
        else
            a.left < b.right && b.left < a.right      // horizontal bands overlap -> same column
    }

    private fun rectOf(v: View): Rect {
        // Screen coordinates let views under different parents be compared.
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }
}
