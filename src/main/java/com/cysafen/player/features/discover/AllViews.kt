package com.cysafen.player.features.discover

import android.view.View
import android.view.ViewGroup

/** Depth-first walk over a view and all of its descendants. */
fun GameActivity.allViews(v: View): Sequence<View> = sequence {
    yield(v)
    // The root comes first, then each child's subtree in index order.
    if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(allViews(v.getChildAt(i)))
}
