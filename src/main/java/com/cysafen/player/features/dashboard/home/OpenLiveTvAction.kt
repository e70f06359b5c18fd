/*
 * Opens the live TV activity through the screen's shared openAct helper when invoked.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.features.livetv.LiveTvActivity

internal class OpenLiveTvAction(private val screen: HomeScreen) : () -> Unit {
    override fun invoke() {
        screen.openAct(LiveTvActivity::class.java)
    }
}
