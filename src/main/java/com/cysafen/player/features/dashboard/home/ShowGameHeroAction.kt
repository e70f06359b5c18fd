/*
 * A no-argument action that picks a sport backdrop from the game's league text. It sets that
 * backdrop as the browse background together with the team image's drawable, then shows the game
 * hero with both teams, the live flag and the start time.
 */
package com.cysafen.player.features.dashboard.home

import android.widget.ImageView
import com.cysafen.player.R
import org.json.JSONObject

internal class ShowGameHeroAction(
    private val game: JSONObject,
    private val screen: HomeScreen,
    private val teamImage: ImageView?,
    private val away: JSONObject,
    private val home: JSONObject,
    private val isLive: Boolean,
    private val start: Long,
) : () -> Unit {
    override fun invoke() {
        // Sport backdrop picked from the league name: basketball, football
        // (quarterback), baseball, otherwise the generic broadcast art.
        val league = game.optString("league").lowercase(java.util.Locale.US)
        // Checks run top to bottom, so a league text containing both "nba" and "football" gets the
        // basketball art.
        val sportRes = when {
            "nba" in league || "basketball" in league -> R.drawable.login_basketball
            "nfl" in league || "football" in league -> R.drawable.login_quarterback
            "mlb" in league || "baseball" in league -> R.drawable.login_baseball
            else -> R.drawable.home_broadcast
        }
        screen.browseBackground(sportRes, teamImage?.drawable)
        screen.showGameHero(game, away, home, isLive, start)
    }
}
