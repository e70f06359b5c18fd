/*
 * Counts down to startMs: each run splits the remaining whole seconds into days, hours, minutes
 * and seconds, fills the paired text views and reposts itself on the activity handler one second
 * later.
 */
package com.cysafen.player.features.discover

import android.view.View
import android.widget.TextView
import java.util.Locale

/** Ticking days/hours/mins/secs countdown for an upcoming event; reposts itself every second. */
class CountdownTicker(
    private val startMs: Long,
    private val label: TextView,
    private val boxes: List<Pair<TextView, TextView>>,
    private val activity: GameActivity,
) : Runnable {
    override fun run() {
        val secs = (startMs - System.currentTimeMillis()) / 1000
        // Once the start has passed it hides every box and returns without reposting, which ends
        // the loop.
        if (secs <= 0) {
            label.text = "STARTING NOW"
            for (p in boxes) { p.first.visibility = View.GONE; p.second.visibility = View.GONE }
            return
        }
        // For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
        val d = secs / 86_400
        val h = (secs % 86_400) / 3_600
        val m = (secs % 3_600) / 60
        val s = secs % 60
        val vals = listOf(d, h, m, s)
        boxes.forEachIndexed { i, box ->
            box.first.visibility  = if (i <= 0 && vals[0] <= 0) View.GONE else View.VISIBLE
            box.second.visibility = box.first.visibility
            // day box shows the raw number; h/m/s zero-padded
            box.first.text = if (i == 0) vals[i].toString() else String.format(Locale.US, "%02d", vals[i])
        }
        activity.handler.postDelayed(this, 1_000)
    }
}
