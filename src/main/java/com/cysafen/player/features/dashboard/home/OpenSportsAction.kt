/*
 * Opens the sports activity through the screen's openAct helper when invoked.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.features.sports.SportsActivity

internal class OpenSportsAction(private val screen: HomeScreen) : () -> Unit {
    override fun invoke() {
        screen.openAct(SportsActivity::class.java)
    }
}
