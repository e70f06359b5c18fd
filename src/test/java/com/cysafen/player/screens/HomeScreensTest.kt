package com.cysafen.player.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.AppStartTest.Companion.shot
import com.cysafen.player.R
import com.cysafen.player.Stub
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.discover.Game
import com.cysafen.player.features.discover.GameActivity
import com.cysafen.player.features.discover.TeamInfo
import com.cysafen.player.features.discover.Teams
import com.cysafen.player.features.discover.TrendingActivity
import com.cysafen.player.features.player.PlayerActivity
import com.cysafen.player.features.player.multiview.MultiViewActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.sports.SportsActivity
import com.cysafen.player.login.LoginTest
import androidx.work.WorkInfo
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Home, Search, Sports, Trending, reminders and Multi-view against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeShowsItsRowsAndPlaysACard() {
        login()
        runBlocking { FavoritesRepository(DatabaseProvider.get(app).favoritesDao()).addFavorite("demo", "LIVE_CHANNEL", "202") }
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val rows = rows(home)
        assertEquals(listOf("fav", "trending", "sports", "cat:1", "cat:2", "cat:3"), rows.take(6))
        shot(home, rows)
        // Trending is in the viewers' order; a card plays its channel's live stream.
        assertEquals(listOf("Sport One HD", "UK: World News HD", "Sport Two"), names(home, "trending").take(3))
        assertEquals(201, play(home, "trending", "Sport One HD"))
        // Back on Home, the channel leads Recently watched.
        val again = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        rows(again)
        assertEquals("Sport One HD", names(again, "recent").first())
    }

    @Test
    fun firstHomeAfterALoginShowsTheAccountsFavourites() {
        runBlocking(Dispatchers.IO) { DatabaseProvider.get(app).clearAllTables() }   // a new TV: nothing stored yet
        val b = LoginTest.loginScreen().binding
        b.loginMoreButton.performClick()
        b.edtUsername.setText("demo"); b.edtPassword.setText("demo123"); b.btnLogin.performClick()
        val home = Robolectric.buildActivity(DashboardActivity::class.java, LoginTest.home()).setup().get()
        // Home starts the full update; once its panel has closed (2 s after the end) the rows show what it stored.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); home.window.decorView.findViewWithTag<View>("fav") != null }
        // The account's two favourites (earlier tests in this JVM may have added more on the stand-in).
        assertTrue(names(home, "fav").containsAll(listOf("UK: World News HD", "Sport One HD")))
    }

    @Test
    fun homeAddsCategoryRowsAsTheFocusNearsTheEnd() {
        login()
        // A provider with eight categories: the first four rows come at once, three more on the way down.
        runBlocking {
            val db = DatabaseProvider.get(app)
            db.categoryDao().upsertAll((10..13).map { CategoryEntity("$it", "Extra $it", "LIVE", it) })
            db.channelDao().upsertAll((10..13).map { ChannelEntity(1000 + it, it, "Extra channel $it", null, null, "$it") })
        }
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val first = rows(home).filter { it.startsWith("cat:") }
        assertEquals(4, first.size)
        all(home.window.decorView.findViewWithTag(first.last())).first { it.isFocusable }.requestFocus()
        waitUntil { rows(home).count { it.startsWith("cat:") } >= 7 }
        assertEquals(7, rows(home).count { it.startsWith("cat:") })
    }

    @Test
    fun homeLeavesOutWhatTheParentalLockHides() {
        login()
        app.getSharedPreferences("xc_parental", 0).edit().putBoolean("enabled", true).putString("pin", "1234")
            .putStringSet("locked", setOf("2")).commit()
        ParentalLock.setEnabled(app, true)   // locks again if an earlier test unlocked this process's session
        runBlocking { FavoritesRepository(DatabaseProvider.get(app).favoritesDao()).addFavorite("demo", "LIVE_CHANNEL", "202") }
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The only favourite and the Sports category are locked: neither row shows, nor their channels.
        assertEquals(listOf("trending", "sports", "cat:1", "cat:3", "cat:9"), rows(home))
        assertTrue(names(home, "trending").none { it.startsWith("Sport ") })
    }

    @Test
    fun homeSportsRowPutsFollowedTeamsFirstThenLiveGames() {
        login()
        Teams.set(app, TeamInfo("eng.1", "359", "Arsenal", "Arsenal", "ARS", ""), true, emptyList())
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        rows(home)
        // Finished games are left out; the followed team's game leads, then the live one, then by start.
        assertEquals(listOf("Liverpool @ Arsenal", "Celtics @ Lakers", "Chelsea @ Man United"),
            texts(home, "sports").filter { " @ " in it && it.any(Char::isLowerCase) })
    }

    @Test
    fun searchFromTheRemoteFindsAndPlaysAChannel() {
        login()
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH))
        idle()
        val s = ShadowDialog.getLatestDialog() as SearchOverlay
        type(s, "sport")
        // Channels first, then the programmes of those channels.
        val found = waitText(s.window!!.decorView, "Sport One HD")
        assertEquals(listOf("Channels", "Sport One HD", "Sport Two", "Programmes", "Sports Desk"),
            found.filter { it in listOf("Channels", "Sport One HD", "Sport Two", "Programmes", "Sports Desk") }.distinct())
        click(s.window!!.decorView, "Sport One HD")
        assertFalse(s.isShowing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertEquals(201, next.getIntExtra("stream_id", 0))
        // A team name finds its game, which opens the game page.
        SearchOverlay.show(home)
        val t = ShadowDialog.getLatestDialog() as SearchOverlay
        type(t, "lakers")
        click(t.window!!.decorView, "Boston Celtics @ Los Angeles Lakers")
        assertEquals(GameActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchTogglesAReminderForAComingProgramme() {
        login()
        runBlocking { SyncManager(app).syncFullEpg() }
        startWork()
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        SearchOverlay.show(home)
        val s = ShadowDialog.getLatestDialog() as SearchOverlay
        type(s, "court")
        val root = s.window!!.decorView
        waitText(root, "REMIND ME")
        click(root, "REMIND ME")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We'll remind you 2 minutes before Court Side"))
        // The reminder is stored and its alarm queued; pressed again, both go.
        val key = app.getSharedPreferences("xc_reminders", 0).all.keys.single()
        assertEquals(WorkInfo.State.ENQUEUED, work("reminder:$key"))
        click(root, "REMIND ME")
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.getSharedPreferences("xc_reminders", 0).all.size)
        assertEquals(WorkInfo.State.CANCELLED, work("reminder:$key"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sportsTabListsLeaguesOpensAGameAndFollowsATeam() {
        login()
        startWork()
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        click(home.window.decorView, "Sports")
        val sports = Robolectric.buildActivity(SportsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val shown = waitText(sports.window.decorView, "Live now")
        shot(sports, shown)
        // Each row's heading is followed by its game count.
        assertEquals(listOf("Live now", "Coming up", "Latest results", "NBA", "Premier League", "Events"),
            shown.zipWithNext().filter { Regex("\\d+ games?").matches(it.second) }.map { it.first })
        // The hero shows the first live game.
        assertTrue(shown.toString(), "Boston Celtics @ Los Angeles Lakers" in shown)
        click(sports.window.decorView, "Liverpool")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, open.component!!.className)
        val game = Robolectric.buildActivity(GameActivity::class.java, open).setup().get()
        val follow = all(game.window.decorView).first { it.tag == "follow:eng.1:359" } as TextView
        follow.performClick(); idle()
        assertEquals("Arsenal added to My Teams - alert 5 minutes before each game", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("eng.1:359"), Teams.all(app).map { it.key })
        // The followed team's game gets its alert.
        assertEquals(WorkInfo.State.ENQUEUED, work("team_alert:" + Game.fromJson(open.getStringExtra("game"))!!.key))
        val again = all(game.window.decorView).first { it.tag == "follow:eng.1:359" } as TextView
        assertEquals("✓  Following", again.text.toString())
        again.performClick(); idle()
        assertEquals("Arsenal removed from My Teams", ShadowToast.getTextOfLatestToast())
        assertTrue(Teams.all(app).isEmpty())
    }

    @Test
    fun homesAllTrendingOpensTrendingWhichPlaysAChannel() {
        login()
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        rows(home)
        click(home.window.decorView, "All trending  →")
        val t = Robolectric.buildActivity(TrendingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitText(t.window.decorView, "Sport One HD")
        click(t.window.decorView, "Sport One HD")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertEquals(201, next.getIntExtra("stream_id", 0))
    }

    @Test
    fun multiViewPlaysThePlansWindowsAndPicksAChannel() {
        login()
        val mv = Robolectric.buildActivity(MultiViewActivity::class.java,
            Intent(app, MultiViewActivity::class.java).putExtra("stream_id", 101)).setup().get()
        // The demo plan has two connections: windows 3 and 4 are locked.
        waitUntil { mv.allowed == 2 }
        val root = mv.window.decorView
        assertEquals(listOf(null, null), mv.lockHints.take(2).toList())
        assertEquals("Your plan plays 2 screens at the same time.\nPress OK to add a screen.", mv.lockHints[3]!!.text.toString())
        assertEquals("UK: World News HD", mv.findViewById<TextView>(R.id.label1).text.toString().removePrefix("🔊  "))
        // OK on the empty second window opens the picker; a category, then a channel fills it.
        mv.findViewById<View>(R.id.slot2).performClick(); idle()
        val picker = ShadowDialog.getLatestDialog()
        click(picker.window!!.decorView, "Sports")
        click(picker.window!!.decorView, "Sport Two")
        assertEquals("Sport Two", mv.findViewById<TextView>(R.id.label2).text.toString().removePrefix("🔊  "))
        // The first window's menu swaps it with the second.
        mv.findViewById<View>(R.id.slot1).performLongClick(); idle()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Swap with another window")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Sport Two")
        assertEquals("Sport Two", mv.findViewById<TextView>(R.id.label1).text.toString().removePrefix("🔊  "))
        assertEquals("UK: World News HD", mv.findViewById<TextView>(R.id.label2).text.toString().removePrefix("🔊  "))
        assertTrue(root.isShown)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun login() {
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        runBlocking { SyncManager(app).run { syncLiveCategories(); syncLiveChannelsAll() } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(ok: () -> Boolean) {
        repeat(400) { idle(); if (ok()) return; Thread.sleep(50) }
        error("timed out")
    }

    /** Home's row keys once the last row (sports) is in. */
    private fun rows(a: Activity): List<String> {
        waitUntil { a.window.decorView.findViewWithTag<View>("sports") != null }
        val box = a.window.decorView.findViewWithTag<View>("sports").parent as ViewGroup
        return (0 until box.childCount).map { box.getChildAt(it).tag as String }
    }

    /** The shown texts inside the view tagged [tag]. */
    private fun texts(a: Activity, tag: String) = all(a.window.decorView.findViewWithTag(tag))
        .filterIsInstance<TextView>().map { it.text.toString() }

    /** Channel names on the cards of Home row [tag] (a card's logo chip is named after its channel). */
    private fun names(a: Activity, tag: String) = texts(a, tag).filter { it in CHANNELS }.distinct()

    /** Clicks the card naming [text] in [tag]; gives the channel the live player got. */
    private fun play(a: Activity, tag: String, text: String): Int {
        val t = all(a.window.decorView.findViewWithTag(tag)).first { it is TextView && it.text.toString() == text }
        generateSequence(t) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        return next.getIntExtra("stream_id", 0)
    }


    /** The app's alarms: WorkManager as androidx.startup would set it up (Robolectric runs no providers). */
    private fun startWork() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build(),
        WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().state

    /** Types [word] on the search's on-screen keys. */
    private fun type(s: SearchOverlay, word: String) {
        idle()
        for (c in word) click(s.window!!.decorView, c.uppercase())
    }

    /** Waits for a shown [text] under [root]; gives all shown texts. */
    private fun waitText(root: View, text: String): List<String> {
        var t = emptyList<String>()
        waitUntil { t = shown(root); text in t }
        return t
    }

    private fun shown(root: View) = all(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Waits for a shown view with [text] under [root], then clicks its clickable ancestor. */
    private fun click(root: View, text: String) {
        var v: View? = null
        waitUntil {
            v = all(root).filter { it is TextView && it.text.toString() == text && it.isShown }
                .firstNotNullOfOrNull { t -> generateSequence(t) { it.parent as? View }.firstOrNull { it.isClickable } }
            v != null
        }
        v!!.performClick()
        idle()
    }

    private companion object {
        val CHANNELS = listOf("UK: World News HD", "UK: Business 24", "Local News", "Sport One HD", "Sport Two",
            "Kids Fun", "Discovery World", "XXX: Night Channel")
    }
}
