package com.cysafen.player.shell

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.R
import com.cysafen.player.Stub
import com.cysafen.player.core.database.repository.LiveHistoryRepository
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.remote.RemoteAgent
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Remote help from Home against the relay stand-in, staff's side played through its staff endpoints. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteHelpTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private var tv: ActivityController<DashboardActivity>? = null

    /** Home's window loses the focus as a closed screen does (no later key goes to it), and the session ends. */
    @After
    fun endSession() {
        tv?.windowFocusChanged(false)
        HelpSession.end()
    }

    @Test
    fun helpCodeBannerShowsTheStandInsCode() {
        val code = helpCode(home())
        assertEquals("waiting", seen().getString("state"))
        assertEquals(code, seen().getString("code"))
        // The heartbeat tells staff which TV this is and that no 24-hour grant runs.
        waitUntil { seen().optString("device").isNotBlank() }
        assertEquals("0", seen().getString("auto_until"))
    }

    @Test
    fun allowIsReportedThenAStaffKeyMovesTheFocus() {
        val a = home()
        helpCode(a)
        staff("ask", "by=Sam")
        choose("Allow")
        waitUntil { "allow" in seen().getJSONArray("ops").toString() && seen().getString("consent") == "yes" }
        staff("live")
        // Live: the socket opens and the screen goes out as frames.
        waitUntil { seen().getInt("frames") > 0 }
        assertTrue(bar(a)!!.contains("(Sam) is helping you"))
        val before = a.window.currentFocus!!
        staff("send", "t=key&key=right")
        waitUntil { a.window.currentFocus.let { it != null && it !== before } }
    }

    @Test
    fun aTapStillInFlightWhenHelpStopsIsDropped() {
        val a = home()
        helpCode(a)
        staff("ask")
        choose("Allow")
        staff("live")
        waitUntil { seen().getInt("frames") > 0 }
        val v = all(a.window.decorView).first { it.contentDescription == "Remote support" }
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        val d = a.window.decorView
        staff("send", "t=tap&x=${(at[0] + v.width / 2f) / d.width}&y=${(at[1] + v.height / 2f) / d.height}")
        // The tap reaches the TV while the person stops help, before its turn on the main thread.
        Thread.sleep(500)
        HelpSession.stop(a)
        repeat(3) { idle() }
        // The tap would open Remote support's dialog. (A heartbeat answered while stopping may still ask to help.)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.helpStart) != null })
    }

    @Test
    fun anAskWhileNoScreenIsInFrontIsAskedOnceOneIs() {
        val a = home()
        helpCode(a)
        tv!!.pause()
        staff("ask")
        waitUntil { HelpSession.state == "asking" }
        tv!!.resume()
        choose("Allow")
        waitUntil { seen().getString("consent") == "yes" }
    }

    @Test
    fun stopAsksThenEndsTheSessionOnBothSides() {
        val a = home()
        helpCode(a)
        support(a)
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Stop remote help?", ask.findViewById<TextView>(R.id.dialogTitle).text)
        ask.findViewById<View>(R.id.dialogPositive).performClick()
        assertEquals("", HelpSession.state)
        waitUntil { seen().getString("state") == "" && "end" in seen().getJSONArray("ops").toString() }
        assertNull(bar(a))
    }

    @Test
    fun stopHelpLeavesNoStalePopupAndNoThanksClearsTheBanner() {
        val a = home()
        helpCode(a)
        staff("ask")
        choose("Allow")
        waitUntil { seen().getString("consent") == "yes" }
        staff("live")
        waitUntil { seen().getString("tv_state") == "live" }
        support(a)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogPositive).performClick()
        // The heartbeat that reports the end is answered, and no consent popup comes back.
        waitUntil { seen().getString("tv_state") == "" && "end" in seen().getJSONArray("ops").toString() }
        repeat(3) { idle() }
        assertNull(dialog("Example TV Support wants to help you"))
        // The next session's ask brings its own popup; "No, thanks" takes its code off the banner.
        helpCode(a)
        staff("ask")
        choose("No, thanks")
        assertNull(bar(a))
        waitUntil { seen().getString("state") == "" && seen().getString("consent") == "no" }
    }

    @Test
    fun supportMessageShowsAndTheReplyIsStored() {
        home()
        staff("cmd", "t=msg&text=Is+the+picture+back%3F")
        val d = waitFor { dialog("Message from Example TV Support") }
        assertTrue(all(d.window!!.decorView).any { it is TextView && it.text == "Is the picture back?" })
        all(d.window!!.decorView).filterIsInstance<EditText>().single().setText("Yes, thanks")
        click(d, "Send reply")
        waitUntil { seen().getJSONArray("replies").toString() == "[\"Yes, thanks\"]" }
    }

    @Test
    fun playNetTestAndSyncCommandsRun() {
        helpCode(home())
        staff("ask")
        choose("Allow for 24 hours")
        waitUntil { seen().optString("auto_until").toLong() > System.currentTimeMillis() }
        staff("live")
        staff("cmd", "t=play&stream_id=201")
        staff("cmd", "t=net")
        staff("cmd", "t=sync")
        waitUntil { seen().getJSONObject("results").has("3") }
        assertTrue(seen().getJSONObject("results").getString("2").startsWith("internet "))
        assertEquals("synced", seen().getJSONObject("results").getString("3"))
        // The sync brought the two favourite channels, which the next heartbeat counts.
        waitUntil { seen().getString("fav_live") == "2" }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(201, i.getIntExtra("stream_id", i.getIntExtra("stream", -1)))
        assertEquals(201, LiveHistoryRepository(app).getRecentlyWatched().first().stream_id)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Home after a login to the stand-in, with its channels stored, on a TV: focused, no touch mode. */
    private fun home(): DashboardActivity {
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        runBlocking { SyncManager(app).run { syncLiveCategories(); syncLiveChannelsAll() } }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().windowFocusChanged(true).also { tv = it }.get()
    }

    /** Header's Remote support, then "Get a help code": the code the banner shows. */
    private fun helpCode(a: Activity): String {
        support(a)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.helpStart).performClick()
        return waitFor { bar(a)?.let { Regex("Your help code: (\\d+)").find(it)?.groupValues?.get(1) } }
    }

    private fun support(a: Activity) {
        all(a.window.decorView).first { it.contentDescription == "Remote support" }.performClick()
        idle()
    }

    /** Staff's side on the stand-in, for this TV. */
    private fun staff(what: String, params: String = "") =
        JSONObject(Stub.get("/remote/staff/$what?device=${RemoteAgent.deviceId(app)}&$params"))
            .also { assertTrue(it.toString(), it.optBoolean("ok", true)) }

    private fun seen() = staff("seen")

    /** Picks [label] on the consent popup once support asks in. */
    private fun choose(label: String) = click(waitFor { dialog("Example TV Support wants to help you") }, label)

    private fun dialog(title: String) = ShadowDialog.getLatestDialog()
        ?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.dialogTitle)?.text == title }

    private fun click(d: Dialog, label: String) {
        all(d.window!!.decorView).first { it is TextView && it.text == label }.let { it.parent as View }.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun <T : Any> waitFor(find: () -> T?): T {
        repeat(400) { find()?.let { return it }; idle(); Thread.sleep(50) }
        error("timed out")
    }

    private fun waitUntil(ok: () -> Boolean) = waitFor { ok().takeIf { it } }

    private fun bar(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.tag == "xc_help_bar" }?.text?.toString()
}
