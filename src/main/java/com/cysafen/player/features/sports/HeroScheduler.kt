/*
 * Debounces hero updates: each focus gain cancels the pending hero job and shows this game after
 * 180 ms, so fast scrolling only renders the last focused card.
 */
package com.cysafen.player.features.sports

import org.json.JSONObject

class HeroScheduler(private val activity: SportsActivity, private val game: JSONObject) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            activity.pendingHero?.let(activity.handler::removeCallbacks)
            val job = Runnable { activity.showHero(game) }
            activity.handler.postDelayed(job, 180)
            activity.pendingHero = job
        }
    }
}
