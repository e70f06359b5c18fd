/*
 * Counts down to a start time on one label and four number/unit box pairs, re-posting itself on
 * the activity handler each second until the start passes.
 */
package com.cysafen.player.features.sports

import android.view.View
import android.widget.TextView

import java.util.Locale

class CountdownTicker(private val startMs: Long, private val label: TextView, private val boxes: List<Pair<TextView, TextView>>, private val activity: SportsActivity) : Runnable {
    override fun run() {
        // Integer division truncates, so a start less than a second away already reads as started.
        val total = (startMs - System.currentTimeMillis()) / 1000
        if (total <= 0) {
            label.text = "STARTING NOW"
            boxes.forEach { (n, u) -> n.visibility = View.GONE; u.visibility = View.GONE }; return
        }
        val d = total / 86_400; val h = (total % 86_400) / 3600; val m = (total % 3600) / 60; val s = total % 60
        val values = listOf(d, h, m, s)
        boxes.forEachIndexed { index, (number, unit) ->
            val value = values[index]
            // Days show only while at least one remains; 90061 seconds gives 1, 01, 01, 01.
            number.visibility = if (index > 0 || d > 0) View.VISIBLE else View.GONE
            unit.visibility = number.visibility
            number.text = if (index == 0) value.toString() else "%02d".format(Locale.US, value)
        }
        activity.handler.postDelayed(this, 1_000)
    }
}
