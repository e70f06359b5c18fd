/*
 * Counts down to a start time in milliseconds, filling the day, hour, minute and second text boxes
 * each second and re-posting itself on the screen's handler until that time is reached.
 */
package com.cysafen.player.features.dashboard.home

import android.widget.TextView
import androidx.core.view.isVisible

import java.util.Locale

internal class GameHeroTicker(
    private val start: Long,
    private val label: TextView,
    private val boxes: List<Triple<TextView, TextView, String>>,
    private val screen: HomeScreen,
) : Runnable {
    override fun run() {
        // Whole seconds remaining, which turns zero or negative once the start has passed.
        val total = (start - System.currentTimeMillis()) / 1000
        if (total <= 0) {
            label.text = "STARTING NOW"
            boxes.forEach { (num, box, _) -> num.isVisible = false; box.isVisible = false }
            return                                   // stop re-scheduling once the match kicks off
        }
        // For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
        val d = total / 86400; val h = (total % 86400) / 3600
        val m = (total % 3600) / 60; val s = total % 60
        val vals = listOf(d, h, m, s)
        boxes.forEachIndexed { i, (num, box, _) ->
            val v = vals[i]; val show = !(i <= 0 && vals[0] <= 0)   // hide the days box when no full day is left
            num.isVisible = show; box.isVisible = show
            // Days print unpadded, while other units pad to two digits, so 5 becomes 05.
            num.text = if (i == 0) v.toString() else String.format(Locale.US, "%02d", v)
        }
        screen.handler.postDelayed(this, 1000)
    }
}
