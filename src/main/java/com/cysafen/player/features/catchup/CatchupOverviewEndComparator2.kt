package com.cysafen.player.features.catchup

/** Sorts shows by programme end, latest first. */
internal class CatchupOverviewEndComparator2 : Comparator<CatchupActivity.Show> {
    override fun compare(a: CatchupActivity.Show, b: CatchupActivity.Show): Int {
        // Passing b before a reverses the order, so larger end values sort first.
        return compareValues(b.p.end, a.p.end)
    }
}
