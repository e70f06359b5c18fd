/*
 * Opens the live TV screen with category_id set to "fav", starting the activity directly rather
 * than through the screen's openAct helper.
 */
package com.cysafen.player.features.dashboard.home

import android.content.Intent

import com.cysafen.player.features.livetv.LiveTvActivity

internal class OpenFavoriteLiveTvAction(private val screen: HomeScreen) : () -> Unit {
    override fun invoke() {
        screen.act.startActivity(
            Intent(
                screen.act,
                LiveTvActivity::class.java
            ).putExtra("category_id", "fav")
        )
    }
}
