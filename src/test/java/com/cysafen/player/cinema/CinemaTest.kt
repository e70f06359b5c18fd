package com.cysafen.player.cinema

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.Stub
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.catchup.CatchupPlayerActivity
import com.cysafen.player.features.cinema.CinemaActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cinema, opened from Home's tab: the provider's movies and series, and playing them. */
@RunWith(RobolectricTestRunner::class)
class CinemaTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun movieAndEpisodePlayFromTheirCards() {
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        click(home, "Cinema")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CinemaActivity::class.java.name, opened.component!!.className)
        val cinema = Robolectric.buildActivity(CinemaActivity::class.java, opened).setup().get()

        // A movie card plays the movie's stream, with its chips as the subtitle.
        val movie = play(cinema, "Fast Lane")
        assertEquals("${Stub.url}/movie/demo/demo123/5001.mp4", movie.getJSONObject(0).getString("url"))

        // The Series chip switches the rows; a series opens its seasons, and an episode plays with the rest
        // of its season after it.
        click(cinema, "Series")
        click(cinema, "Harbour Lights")
        val eps = play(cinema, "The Storm")
        assertEquals("${Stub.url}/series/demo/demo123/8101.mp4", eps.getJSONObject(0).getString("url"))
        assertEquals("E1  ·  The Storm", eps.getJSONObject(0).getString("title"))
        assertEquals(3, eps.length())
    }

    /** Clicks the card showing [text] until the player starts; gives its `shows` list. */
    private fun play(a: Activity, text: String): JSONArray {
        repeat(3) {
            click(a, text)
            shadowOf(app).nextStartedActivity?.let {
                assertEquals(CatchupPlayerActivity::class.java.name, it.component!!.className)
                return JSONArray(it.getStringExtra("shows"))
            }
        }
        error("$text did not play")
    }

    /** Waits for a shown view with [text], then clicks its clickable ancestor. */
    private fun click(a: Activity, text: String) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = all(a.window.decorView).filter { it is TextView && it.text.toString() == text && it.isShown }
                .firstNotNullOfOrNull { t -> generateSequence(t) { it.parent as? View }.firstOrNull { it.isClickable } }
            if (v != null) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); return }
            Thread.sleep(50)
        }
        error("no \"$text\" on ${a.javaClass.simpleName}: " +
            all(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text })
    }
}
