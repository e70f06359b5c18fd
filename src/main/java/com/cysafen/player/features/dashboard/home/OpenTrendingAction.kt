/*
 * Opens the trending activity through the screen's openAct helper when invoked as a callback.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.features.discover.TrendingActivity

internal class OpenTrendingAction(private val screen: HomeScreen) : () -> Unit {
    override fun invoke() {
        screen.openAct(TrendingActivity::class.java)
    }
}
