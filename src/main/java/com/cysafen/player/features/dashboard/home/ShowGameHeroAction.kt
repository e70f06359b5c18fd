package com.cysafen.player.features.dashboard.home

import com.cysafen.player.R

internal class ShowGameHeroAction(
    private val game: org.json.JSONObject,
    private val screen: HomeScreen,
    private val teamImage: kotlin.jvm.internal.Ref.ObjectRef<android.widget.ImageView>,
    private val away: org.json.JSONObject,
    private val home: org.json.JSONObject,
    private val isLive: Boolean,
    private val start: Long,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // Sport backdrop picked from the league name: basketball, football
        // (quarterback), baseball, otherwise the generic broadcast art.
        val league = game.optString("league").lowercase(java.util.Locale.US)
        // First match wins, so a league naming both basketball and football gets the basketball
        // art.
        val sportRes = when {
            "nba" in league || "basketball" in league -> R.drawable.login_basketball
            "nfl" in league || "football" in league -> R.drawable.login_quarterback
            "mlb" in league || "baseball" in league -> R.drawable.login_baseball
            else -> R.drawable.home_broadcast
        }
        // The team drawable is null when no team image view is set.
        screen.browseBackground(sportRes, teamImage.element?.drawable)
        screen.showGameHero(game, away, home, isLive, start)
    }
}
