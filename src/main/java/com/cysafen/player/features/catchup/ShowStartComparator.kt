/*
 * Orders shows by start time, ascending, so the earliest-starting show comes first.
 */
package com.cysafen.player.features.catchup

internal class ShowStartComparator : Comparator<CatchupActivity.Show> {
    override fun compare(a: CatchupActivity.Show, b: CatchupActivity.Show): Int =
        compareValues(a.p.start, b.p.start)
}
