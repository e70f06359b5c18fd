/*
 * Drives Home's menu refreshes and its first-start update panel, checking the loader and panel
 * texts a person sees and the channel count left in the database. Each refresh test seeds one
 * channel, opens the menu through pick and then waits on the live list of loader texts that pick
 * returns. count() and the guide lookup read the same database the app writes. One test points the
 * static PreferenceManager.SERVER_URL at a dead port, and back() restores it after every test.
 */
package com.cysafen.player.sync

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.AppStartTest.Companion.waitFor
import com.cysafen.player.R
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

/** The refreshes a person starts from Home's menu, and the first-start update panel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefreshTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own logged-in context; db is
     * the database behind it, read and seeded on the IO dispatcher.
     */
    private val ctx = SyncTest.loggedIn()
    private val db = DatabaseProvider.get(ctx)

    /**
     * SERVER_URL is static, so without this reset the dead port would carry into later tests in
     * the same JVM.
     */
    @After
    fun back() { PreferenceManager.SERVER_URL = Install.server }

    @Test
    fun refreshAllShowsProgressThenReloadsWithTheNewChannels() {
        // With a channel already stored, the menu's refresh is what brings in the new channels.
        val home = homeWithOneChannel()
        val texts = pick(home, "Refresh channels")
        // The reload ends with Home destroyed and no dialog left; by then the watcher has recorded
        // every percentage.
        waitFor(home) { if (shown().isEmpty() && home.isDestroyed) true else null }
        assertEquals("Refreshing categories & channels…", texts.first())
        // Every text after the first must carry a percentage: 0, 40, 100 passes, while 40, 30
        // fails the sorted check.
        val pcts = texts.drop(1).map { Regex("Refreshing categories & channels… (\\d+)%").matchEntire(it)!!.groupValues[1].toInt() }
        assertEquals(pcts.sorted(), pcts)
        assertEquals(100, pcts.last())
        // The count is 8, not 9, so the seeded row does not remain alongside the refreshed ones.
        assertEquals(8, count())
    }

    @Test
    fun aServerThatDoesNotAnswerFailsThePanelAndTheRefresh() {
        // Binding port 0 picks a free port and use closes it at once, so every connection to it is
        // refused.
        PreferenceManager.SERVER_URL = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val panel = waitFor(home) { dialogTexts().firstOrNull { it.startsWith("Update failed: ") } }
        assertTrue(panel, "Failed to connect" in panel && "Failed" in dialogTexts())
        // BACK closes the failed panel; the menu's refresh then fails the same way.
        for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) shown().single().dispatchKeyEvent(KeyEvent(act, KeyEvent.KEYCODE_BACK))
        assertTrue(shown().isEmpty())
        pick(home, "Refresh channels")
        val msg = waitFor(home) { dialogTexts().firstOrNull { it.startsWith("Failed to update: ") } }
        assertTrue(msg, "Failed to connect" in msg)
        // Neither the failed panel nor the failed refresh stored any channel.
        assertEquals(0, count())
    }

    @Test
    fun refreshGuideShowsEachStepThenSaysUpdated() {
        val home = homeWithOneChannel()
        val texts = pick(home, "Refresh TV guide")
        waitFor(home) { ShadowToast.getTextOfLatestToast() }
        assertEquals("TV Guide updated", ShadowToast.getTextOfLatestToast())
        // substringBefore drops the ellipsis and any percentage, so each step appears once however
        // many updates it got.
        assertEquals(listOf("Refreshing channel data", "Downloading TV Guide", "Saving TV Guide"), texts.map { it.substringBefore("…") }.distinct())
        assertEquals("Saving TV Guide… This can take a minute. 100%", texts.last())
        assertEquals(8, count())
        // A guide row for worldnews.uk airing now shows that the downloaded guide was saved.
        assertTrue(runBlocking(Dispatchers.IO) { db.epgDao().getNowByEpgChannelId("worldnews.uk", System.currentTimeMillis()) } != null)
    }

    @Test
    fun firstHomeStartRunsTheUpdatePanelToTheEnd() {
        // With no channels stored, Home runs the update panel by itself.
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val done = waitFor(home) { dialogTexts().firstOrNull { it.endsWith("are ready to watch.") } }
        assertEquals("8 channels are ready to watch.", done)
        assertTrue(dialogTexts().containsAll(listOf("\u2713 8 channels", "\u2713 Downloaded", "\u2713 Saved")))
        // Three seconds of main-looper time let the finished panel close on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shown().isEmpty())
    }

    private fun homeWithOneChannel(): DashboardActivity {
        runBlocking(Dispatchers.IO) { db.channelDao().upsertAll(listOf(ChannelEntity(1, 1, "Old", null, null, "1"))) }
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private fun count() = runBlocking(Dispatchers.IO) { db.channelDao().countAll() }

    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun dialogTexts() = shown().flatMap { all(it.window!!.decorView) }.filterIsInstance<TextView>().map { it.text.toString() }

    /** Opens the menu with the remote's MENU key, selects [title] and records every loader text that follows. */
    private fun pick(a: Activity, title: String): List<String> {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        // The drawer slides in as frames are drawn.
        val root = a.window.decorView
        // Robolectric draws no frames itself: twenty 50 ms steps, each followed by a draw, let the
        // slide finish.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        }
        // isShown skips a view with the same title that is not on screen.
        val item = waitFor(a) { v -> all(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == title && it.isShown } }
        // The label may not take clicks itself, so the nearest ancestor with a click listener gets
        // the click.
        generateSequence(item as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // The loader is the newest showing dialog; its first message is read before any update
        // lands.
        val message = shown().last().findViewById<TextView>(R.id.dialogMessage)!!
        val texts = arrayListOf(message.text.toString())
        message.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Texts set later are appended here, even after pick has returned.
            override fun afterTextChanged(s: Editable) { texts += s.toString() }
        })
        // The list keeps growing, so callers wait before asserting on it.
        return texts
    }
}
