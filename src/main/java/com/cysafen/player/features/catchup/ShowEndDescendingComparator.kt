/*
 * Orders shows by end time, descending, because the arguments are swapped, so the latest-ending
 * show comes first.
 */
package com.cysafen.player.features.catchup

internal class ShowEndDescendingComparator : Comparator<CatchupActivity.Show> {
    override fun compare(a: CatchupActivity.Show, b: CatchupActivity.Show): Int =
        compareValues(b.p.end, a.p.end)
}
