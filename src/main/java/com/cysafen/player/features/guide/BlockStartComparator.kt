package com.cysafen.player.features.guide

import android.view.View

import java.util.Comparator

/** Keeps programme blocks ordered left-to-right, by start time, in the row's view stack. */
internal class BlockStartComparator : Comparator<View> {
    /**
     * Every child view's tag must be a Block, or the cast throws.
     */
    override fun compare(a: View, b: View) =
        compareValues((a.tag as TvGuideActivity.Block).start, (b.tag as TvGuideActivity.Block).start)
}
