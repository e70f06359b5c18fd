/*
 * Exercises the catch-up, guide, Live TV and live player screens under Robolectric with native
 * graphics, against the stub server's demo account. setUp chooses the stub, saves the demo
 * credentials, fills the local database through SyncManager's category, channel and, if asked,
 * full guide syncs, then clears favourites; fromHome opens Home and clicks a header tab to reach a
 * screen. Expected titles, times and favourites are read back from the stub's player_api and
 * support_api, so the assertions follow whatever data the stub serves. Waits idle the main looper
 * in a loop with 50 ms sleeps; clicks find a shown text and climb to its nearest clickable
 * ancestor.
 */
package com.cysafen.player.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.AppStartTest.Companion.shot
import com.cysafen.player.R
import com.cysafen.player.AppStartTest.Companion.waitFor
import com.cysafen.player.Stub
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.FavoriteEntity
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.core.database.repository.LiveHistoryRepository
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.catchup.CatchupPlayerActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.livetv.LiveTvActivity
import com.cysafen.player.features.player.PlayerActivity
import com.cysafen.player.features.player.multiview.MultiViewActivity
import com.cysafen.player.features.search.SearchOverlay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Catch-up, its player, the TV guide, Live TV and its live player, each opened from Home's tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base of the live stream URLs for the demo account; a channel's URL appends its id and .ts.
     */
    private val live = "${Stub.url}/live/demo/demo123/"

    @Test
    fun catchupAndSearchPlayAPastProgrammeFromTheSameArchiveAddress() {
        // The app's clock is not the panel's: the archive address still carries the guide's (UTC) time.
        val zone = TimeZone.getDefault()
        // This zone is five and a half hours off UTC, so local and UTC times differ in both hour
        // and minute; the finally restores the default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try { archive() } finally { TimeZone.setDefault(zone) }
    }

    private fun archive() {
        // Opened with the full guide synced, so catch-up has past programmes to list.
        val a = fromHome<CatchupActivity>("Catch-up", epg = true)
        // The most recent archived programme of channel 101, because past() sorts by start.
        val p = past(101).last()
        val shows = play(a, p.getString("title"))
        shot(a, texts(a))
        // Expected address: the minutes from stop minus start in seconds, then the start as
        // yyyy-MM-dd:HH-mm in UTC, then the stream id. For example, start 0 and stop 3600 give
        // /timeshift/demo/demo123/60/1970-01-01:00-00/101.ts.
        val url = shows.getJSONObject(0).getString("url")
        assertEquals("${Stub.url}/timeshift/demo/demo123/${(p.getLong("stop") - p.getLong("start")) / 60}/" +
            utc(p.getLong("start")) + "/101.ts", url)
        // readText throws if the stub answers with an error status, so this checks that the stub
        // accepts the address.
        Stub.get(url.removePrefix(Stub.url))   // the stand-in finds that programme in its archive
        assertEquals(p.getString("title"), shows.getJSONObject(0).getString("title"))
        // Search's "WATCH BACK" on that programme (its latest airing on the channel) plays the same address.
        SearchOverlay.show(a)
        // Search opens as a dialog; its single text field gets the title and its single list shows
        // the matches.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        all(root).filterIsInstance<EditText>().single().setText(p.getString("title"))
        val rv = all(root).filterIsInstance<RecyclerView>().single()
        // Each adapter position is scrolled to and idled so its holder binds; positions not laid
        // out give null and are skipped. The search stops at the first row that shows WATCH BACK
        // and a line starting with the channel name and separator.
        waitFor(a) { _ -> (0 until rv.adapter!!.itemCount).firstNotNullOfOrNull { i ->
            rv.scrollToPosition(i); idle()
            rv.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { v -> all(v).filterIsInstance<TextView>()
                .map { it.text.toString() }.let { "WATCH BACK" in it && it.any { t -> t.startsWith("World News HD  ·") } } }
        } }.performClick()
        // The player started from search must get the same first URL as the catch-up card.
        assertEquals(url, JSONArray(shadowOf(app).nextStartedActivity!!.getStringExtra("shows")).getJSONObject(0).getString("url"))
    }

    @Test
    fun playerPlaysItsListInOrderAndKeepsEachProgrammesPlace() {
        setUp()
        // The two latest archived programmes of 101, oldest first.
        val (first, second) = past(101).takeLast(2)
        // The first address is a minute off any programme, so the stand-in refuses it and the player stays put.
        val items = JSONArray(listOf(first to 60, second to 0).map { (p, off) ->
            JSONObject().put("title", p.getString("title")).put("desc", "About " + p.getString("title"))
                .put("start", p.getLong("start") * 1000).put("end", p.getLong("stop") * 1000)
                .put("url", "${Stub.url}/timeshift/demo/demo123/30/${utc(p.getLong("start") + off)}/101.ts")
        })
        // Both URLs use a fixed duration of 30; start and end are stored in milliseconds.
        val store = app.getSharedPreferences("xc_catchup_pos", Context.MODE_PRIVATE)
        val (k1, k2) = (0..1).map { CatchupPlayerActivity.posKey(items.getJSONObject(it).getString("url")) }
        // Cleared, then seeded with 120 s and 90 s under each URL's key; commit writes
        // synchronously, before the player reads the store.
        store.edit().clear().putLong(k1, 120_000L).putLong(k2, 90_000L).commit()
        val a = player(items)
        // The first title showing means the player has opened its first item.
        waitText(a, first.getString("title"))
        shot(a, texts(a))
        // Each programme resumes at its own place.
        assertEquals(120_000L, at(a))
        // About opens a dialog with the current programme's desc text.
        click(a, "About")
        assertTrue(all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text == "About " + first.getString("title") })
        ShadowDialog.getLatestDialog().dismiss()
        click(a, "Next")
        // Read before the looper runs on, so it shows the seek that Next made to the second item's
        // saved 90 s.
        assertEquals(90_000L, at(a))
        waitText(a, second.getString("title"))
        // The second item is the last one, so Next is not shown.
        assertFalse("Next" in texts(a))
        // Cinema's keys keep their form (CinemaActivity reads them).
        assertEquals("movie/5001.mp4", CatchupPlayerActivity.posKey("${Stub.url}/movie/demo/demo123/5001.mp4"))
    }

    @Test
    fun guideShowsTheGridByCategoryAndPlaysWhatIsOnAir() {
        // The grid needs the full guide, which is synced here.
        val a = fromHome<TvGuideActivity>("TV Guide", epg = true)
        shot(a, texts(a))
        // Clicking what is on air on 101 starts the live player for channel 101.
        click(a, onAir(101))
        assertEquals(101, started())
        // The category chooser opens a dialog; picking Sports shows the grid for channel 201.
        click(a, "News  ▾")
        clickIn(ShadowDialog.getLatestDialog().window!!.decorView, "Sports")
        click(a, onAir(201))
        assertEquals(201, started())
    }

    @Test
    fun liveTvListsChannelsWithNowAndPlaysOne() {
        val a = fromHome<LiveTvActivity>("Live TV", epg = true)
        shot(a, texts(a))
        waitText(a, "UK: World News HD")
        // contains, because the programme title is part of a longer line on the channel row.
        waitText(a, onAir(101), contains = true)
        click(a, "UK: World News HD")
        assertEquals(101, started())
    }

    @Test
    fun liveTvOpensTheCategoryItIsGivenAndReloadsIt() {
        setUp()
        // Renames channel 201 in the local database only; seeing Old name shows that the screen
        // lists stored channels, and the reload brings back the stub's name.
        val db = DatabaseProvider.get(app)
        runBlocking {
            db.channelDao().upsertAll(listOf(db.channelDao().getByStreamIds(listOf(201)).single().copy(name = "Old name")))
        }
        val sports = screen<LiveTvActivity>(Intent(app, LiveTvActivity::class.java)
            .putExtra("category_id", "2").putExtra("category_name", "Sports"))
        // The Sports extras open that category alone, so a News channel is absent.
        waitText(sports, "Old name")
        assertFalse("UK: World News HD" in texts(sports))
        // Reloading from the category's options fetches the list again and lands on that category.
        val cat = all(sports.window.decorView).first { it is TextView && it.text.startsWith("Sports  ") }
        // A long click on the category label opens its options.
        cat.performLongClick()
        clickIn(ShadowDialog.getLatestDialog().window!!.decorView, "Reload the channel list")
        waitText(sports, "Sport One HD")
        // After the reload exactly one Sports label exists, and it is selected.
        assertTrue(all(sports.window.decorView).single { it is TextView && it.text.startsWith("Sports  ") }.isSelected)
        // "fav": the favourites, or a word that there are none.
        val none = screen<LiveTvActivity>(Intent(app, LiveTvActivity::class.java).putExtra("category_id", "fav"))
        // With no favourites stored, fav shows this line.
        waitText(none, "No favourite channels yet.")
        // Favourite ids take the form type:id; channel 301 is added straight to the database.
        runBlocking { db.favoritesDao().upsert(FavoriteEntity("LIVE_CHANNEL:301", "LIVE_CHANNEL", "301", 0L, 0)) }
        val fav = screen<LiveTvActivity>(Intent(app, LiveTvActivity::class.java).putExtra("category_id", "fav"))
        waitText(fav, "Kids Fun")
        // Only the favourite is listed.
        assertFalse("Sport One HD" in texts(fav))
    }

    @Test
    fun livePlayerShowsNowAndNextZapsInItsListAndOpensMultiView() {
        val tv = fromHome<LiveTvActivity>("Live TV")
        click(tv, "UK: World News HD")
        // Built from the intent that the channel click started.
        val p = screen<PlayerActivity>(shadowOf(app).nextStartedActivity)
        // The guide of the channel is fetched for it (none was stored).
        waitText(p, onAir(101))
        // onAir with i = 1 is the programme after the current one.
        waitText(p, onAir(101, 1))
        assertEquals("${live}101.ts", playing(p))
        // CHANNEL_UP and the next button move along News; each channel lands first in history.
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        waitText(p, onAir(102))
        assertEquals(102, LiveHistoryRepository(app).getRecentlyWatched().first().stream_id)
        // The next button moves on again, to channel 103.
        p.findViewById<View>(R.id.btnNext).performClick()
        waitText(p, "Local News")
        assertEquals("${live}103.ts", playing(p))
        assertEquals(103, LiveHistoryRepository(app).getRecentlyWatched().first().stream_id)
        // The grid opens Multi-view with this channel in window 1.
        p.findViewById<View>(R.id.btnGrid).performClick()
        // The grid button starts multi-view; the label of its first window must end with the
        // current channel's name.
        val mv = screen<MultiViewActivity>(shadowOf(app).nextStartedActivity)
        waitUntil { mv.findViewById<TextView>(R.id.label1).text.endsWith("Local News") }
    }

    @Test
    fun livePlayerSaysSoWhenTheStreamFails() {
        setUp()
        // Saved with a password the stub refuses for streams.
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "wrong")   // the stand-in refuses the stream
        val p = screen<PlayerActivity>(Intent(app, PlayerActivity::class.java).putExtra("stream_id", 201))
        // The player tries a few times, a second or more apart, before it gives up.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); p.findViewById<View>(R.id.txtPlayerError).isShown }
        assertTrue(texts(p).any { it.startsWith("This channel cannot be played right now.") })
    }

    @Test
    fun liveTvOptionsAddOrderAndRemoveAFavourite() {
        setUp()
        // Local favourites are pulled from the stub first, so both sides start from the same list.
        runBlocking { FavoritesRepository(DatabaseProvider.get(app).favoritesDao()).syncFromCloud("demo") }
        // Category 3 lists Discovery World, and its options add it.
        option(screen<LiveTvActivity>(Intent(app, LiveTvActivity::class.java).putExtra("category_id", "3")), "Discovery World", "Add to favourites")
        // The stub's list gains the channel's key.
        waitUntil { "LIVE_CHANNEL:302" in cloud() }
        assertTrue("Discovery World" in favRow())
        // Last of the favourites, it moves up one place, on the stand-in too.
        val before = cloud().filter { it.startsWith("LIVE_CHANNEL:") }
        val fav = screen<LiveTvActivity>(Intent(app, LiveTvActivity::class.java).putExtra("category_id", "fav"))
        option(fav, "Discovery World", "Move up")
        // before with its last two entries swapped. For [A, B, C], with C the channel added last,
        // moved is [A, C, B].
        val moved = before.dropLast(2) + before.last() + before[before.size - 2]
        waitUntil { cloud().filter { it.startsWith("LIVE_CHANNEL:") } == moved }
        // Removing takes the key off the stub's list and the name off Home's favourites row.
        option(fav, "Discovery World", "Remove from favourites")
        waitUntil { "LIVE_CHANNEL:302" !in cloud() }
        assertFalse("Discovery World" in favRow())
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun setUp(epg: Boolean = false) {
        // Chooses the stub, saves the demo credentials, and syncs categories and channels, plus
        // the full guide when epg is set.
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        runBlocking { SyncManager(app).run { syncLiveCategories(); syncLiveChannelsAll(); if (epg) syncFullEpg() } }
        // Favourites are cleared after the syncs, so each test starts with none stored locally.
        runBlocking { DatabaseProvider.get(app).favoritesDao().clearAll() }
    }

    /** Home, then its header tab [tab]; gives the screen it opens. */
    private inline fun <reified T : Activity> fromHome(tab: String, epg: Boolean = false): T {
        setUp(epg)
        // Home is built fresh; the tab click must start an activity of type T, which is then built
        // from that intent.
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        click(home, tab)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, next.component!!.className)
        return screen(next)
    }

    /**
     * Builds T from i and drives it through create, start and resume.
     */
    private inline fun <reified T : Activity> screen(i: Intent): T = Robolectric.buildActivity(T::class.java, i).setup().get()

    /**
     * The catch-up player for channel 101, with its list passed as a JSON string.
     */
    private fun player(items: JSONArray) = screen<CatchupPlayerActivity>(Intent(app, CatchupPlayerActivity::class.java)
        .putExtra("stream", 101).putExtra("channel", "UK: World News HD").putExtra("shows", items.toString()))

    /** Where the player on [a] is, as set by the last action (read before the main looper runs on). */
    private fun at(a: Activity) = all(a.window.decorView).filterIsInstance<PlayerView>().single().player!!.currentPosition

    /** The stand-in's archive of [id] that has ended, oldest first (start/stop in s, title decoded). */
    private fun past(id: Int): List<JSONObject> {
        // Entries are kept only when has_archive is 1; titles arrive base64-encoded and timestamps
        // as strings of seconds. Sorting by start makes last() the latest.
        val a = JSONObject(Stub.get("/player_api.php?username=demo&password=demo123&action=get_simple_data_table&stream_id=$id"))
            .getJSONArray("epg_listings")
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getInt("has_archive") == 1 }.map {
            JSONObject().put("title", String(Base64.getDecoder().decode(it.getString("title"))))
                .put("start", it.getString("start_timestamp").toLong()).put("stop", it.getString("stop_timestamp").toLong())
        }.sortedBy { it.getLong("start") }
    }

    /** The title on air on channel [id], or [i] programmes later. */
    private fun onAir(id: Int, i: Int = 0): String {
        // limit is i + 1, so entry i exists in the reply.
        val a = JSONObject(Stub.get("/player_api.php?username=demo&password=demo123&action=get_short_epg&stream_id=$id&limit=${i + 1}"))
        return String(Base64.getDecoder().decode(a.getJSONArray("epg_listings").getJSONObject(i).getString("title")))
    }

    /**
     * Formats seconds since the epoch in UTC, the form the archive addresses take, whatever the
     * default zone.
     */
    private fun utc(s: Long) = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(s * 1000))

    /** Clicks the card showing [title] until the player starts; gives its `shows` list. */
    private fun play(a: Activity, title: String): JSONArray {
        click(a, title)
        // The click must start the catch-up player; its shows extra is the list it plays.
        val i = shadowOf(app).nextStartedActivity!!
        assertEquals(CatchupPlayerActivity::class.java.name, i.component!!.className)
        return JSONArray(i.getStringExtra("shows"))
    }

    /** The channel the last started live player got. */
    private fun started(): Int {
        val i = shadowOf(app).nextStartedActivity!!
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // Gives 0 if the intent carries no stream_id.
        return i.getIntExtra("stream_id", 0)
    }

    /** What [p] plays now. */
    private fun playing(p: Activity) = p.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /** The stand-in's favourites of the demo account. */
    private fun cloud() = JSONObject(Stub.get("/support_api.php?action=prefs_get&username=demo&password=demo123"))
        .getJSONArray("items").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** The texts on the Favourites row of a new Home. */
    private fun favRow(): List<String> {
        // A new Home is built; the sports tag showing marks that its rows are in place. A missing
        // fav row gives an empty list.
        val home = screen<DashboardActivity>(Intent(app, DashboardActivity::class.java))
        waitUntil { home.window.decorView.findViewWithTag<View>("sports") != null }
        return home.window.decorView.findViewWithTag<View>("fav")?.let(::all).orEmpty().filterIsInstance<TextView>().map { it.text.toString() }
    }

    /** Picks [item] from the options of the channel row [ch] (a long OK). */
    private fun option(a: Activity, ch: String, item: String) {
        waitText(a, ch)
        val t = all(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == ch }
        // The nearest long-clickable ancestor of the channel text holds the options, and its long
        // click opens the dialog.
        generateSequence(t) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
        clickIn(ShadowDialog.getLatestDialog().window!!.decorView, item)
    }

    private fun waitUntil(ok: () -> Boolean) {
        // 300 rounds with 50 ms sleeps bound the wait at about 15 s.
        repeat(300) { idle(); if (ok()) return; Thread.sleep(50) }
        error("timed out")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Texts of every shown text view, blank ones included.
     */
    private fun texts(a: Activity) = all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun waitText(a: Activity, text: String, contains: Boolean = false) {
        repeat(300) {
            idle()
            // With contains, any shown text holding text matches; otherwise only an equal one
            // does.
            if (texts(a).any { if (contains) text in it else it == text }) return
            Thread.sleep(50)
        }
        error("no \"$text\" on ${a.javaClass.simpleName}: ${texts(a)}")
    }

    private fun click(a: Activity, text: String) {
        // The wait uses contains, while clickIn matches exactly or by ending, so a text that holds
        // it elsewhere passes the wait but not the click.
        waitText(a, text, contains = true)
        clickIn(a.window.decorView, text)
    }

    /** Clicks the clickable ancestor of the first shown text that is or ends with [text]. */
    private fun clickIn(root: View, text: String) {
        idle()
        // An exact match comes first; otherwise the first text ending with it. first throws if
        // neither exists.
        val t = all(root).filterIsInstance<TextView>().filter { it.isShown }
            .let { l -> l.firstOrNull { it.text.toString() == text } ?: l.first { it.text.endsWith(text) } }
        // Climbs the parents to the nearest clickable view, the text itself included, and clicks
        // it.
        generateSequence<View>(t) { it.parent as? View }.first { it.isClickable }.performClick()
    }
}
