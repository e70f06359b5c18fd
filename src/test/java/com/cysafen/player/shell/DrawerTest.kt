package com.cysafen.player.shell

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.R
import com.cysafen.player.Stub
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.features.account.AccountManage
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.discover.TrendingActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.settings.activity.SettingsActivity
import com.cysafen.player.features.splash.activity.SplashActivity
import com.cysafen.player.features.sports.SportsActivity
import com.google.android.material.internal.NavigationMenuItemView
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The global right drawer on Home: the keys that open and close it and what each item does. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun menuOpensDrawerAndBackClosesIt() {
        val a = home()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        val nav = a.findViewById<NavigationView>(R.id.rightNav)
        press(a, KeyEvent.KEYCODE_MENU)
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        // Opening puts the focus on the first item, so the remote can move through the menu at once.
        assertEquals(R.id.action_home, (nav.findFocus() as? NavigationMenuItemView)?.itemData?.itemId)
        press(a, KeyEvent.KEYCODE_BACK)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        assertFalse(a.isFinishing)
        // The remote's SETTINGS key opens Settings.
        press(a, KeyEvent.KEYCODE_SETTINGS)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // With the drawer closed BACK leaves the tab as usual.
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun eachDrawerItemReachesItsTarget() {
        val a = home()
        val started = shadowOf(app)
        val opens = mapOf(R.id.action_catchup to CatchupActivity::class.java,
            R.id.action_trending to TrendingActivity::class.java, R.id.action_events to SportsActivity::class.java,
            R.id.action_settings to SettingsActivity::class.java)
        val dialogs = mapOf<Int, (Dialog) -> Boolean>(R.id.action_master_search to { it is SearchOverlay },
            R.id.action_manage_subscription to { it is AccountManage },
            R.id.action_help to { d -> d.findViewById<TextView>(R.id.helpStart)?.text == "Get a help code" })
        // The refreshes show their progress in the loader (the issue-3 tests check the rest).
        val loads = mapOf(R.id.action_refresh_all to "Refreshing categories & channels",
            R.id.action_refresh_guide to "Refreshing channel data")
        val ends = listOf(R.id.action_home, R.id.action_logout, R.id.action_exit_app)
        // The menu holds exactly the items checked here, each with a target.
        val ids = (0 until nav(a).menu.size()).map { nav(a).menu.getItem(it).itemId }
        assertEquals((opens.keys + dialogs.keys + loads.keys + ends).sorted(), ids.sorted())
        for ((id, cls) in opens) {
            pick(a, id)
            assertEquals(cls.name, started.nextStartedActivity?.component?.className)
            settle(a)
        }
        for ((id, ok) in dialogs) {
            pick(a, id)
            val d = ShadowDialog.getLatestDialog()
            assertTrue("item ${a.resources.getResourceEntryName(id)}", d.isShowing && ok(d))
            d.dismiss()
            settle(a)
        }
        for ((id, text) in loads) {
            pick(home(), id)
            val d = ShadowDialog.getLatestDialog()
            assertTrue(d.findViewById<TextView>(R.id.dialogMessage).text.startsWith(text))
            waitUntil { !d.isShowing }
        }
        // Home from another tab goes back to Home.
        val tab = Robolectric.buildActivity(SportsActivity::class.java).setup().get()
        pick(tab, R.id.action_home)
        assertEquals(DashboardActivity::class.java.name, started.nextStartedActivity?.component?.className)
        // Log out forgets the login and starts over at the splash screen.
        val b = home()
        pick(b, R.id.action_logout)
        assertFalse(PreferenceManager(app).isLoggedIn())
        assertEquals(SplashActivity::class.java.name, started.nextStartedActivity?.component?.className)
        assertTrue(b.isFinishing)
        val c = home()
        pick(c, R.id.action_exit_app)
        assertTrue(c.isFinishing)
    }

    @Test
    fun heldBackWhileHelpIsWaitingAsksToStopIt() {
        val a = home()
        // The server reports a help code: the banner promises that holding BACK cancels.
        HelpSession.onServer(app, JSONObject("""{"state":"waiting","code":"4821"}"""))
        idle()
        assertTrue(bar(a)!!.contains("hold BACK to cancel"))
        // BACK held down (its key repeats) asks on release.
        val before = ShadowDialog.getLatestDialog()
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        idle()
        assertFalse(a.isFinishing)
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask !== before && ask.isShowing)
        assertEquals("Stop remote help?", ask.findViewById<TextView>(R.id.dialogTitle).text)
        ask.findViewById<View>(R.id.dialogPositive).performClick()
        idle()
        assertEquals("", HelpSession.state)
        assertNull(bar(a))
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Home after a login to the stand-in, with its channels stored (so no first update starts). */
    private fun home(): DashboardActivity {
        Install.choose(app, Stub.url)
        PreferenceManager(app).saveCredentials(Stub.url, "demo", "demo123")
        runBlocking { SyncManager(app).run { syncLiveCategories(); syncLiveChannelsAll() } }
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private fun nav(a: Activity) = a.findViewById<NavigationView>(R.id.rightNav)

    /** MENU, then the remote down to item [id] and OK on it. */
    private fun pick(a: Activity, id: Int) {
        press(a, KeyEvent.KEYCODE_MENU)
        repeat(20) {
            val f = nav(a).findFocus() as? NavigationMenuItemView
            // OK is checked before anything runs on: what the item does first is on screen now.
            if (f?.itemData?.itemId == id) { key(a, KeyEvent.KEYCODE_DPAD_CENTER); return }
            press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        }
        error("no item ${a.resources.getResourceEntryName(id)} in the drawer")
    }

    /** A remote key as the window gets it: the screen first, then focus moves on unhandled arrows. */
    private fun press(a: Activity, code: Int) {
        key(a, code)
        settle(a)
    }

    private fun key(a: Activity, code: Int) {
        val handled = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        if (!handled && code == KeyEvent.KEYCODE_DPAD_DOWN)
            a.window.decorView.findFocus()?.focusSearch(View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun settle(a: Activity) {
        // Robolectric runs no frames: drawing the window lets the drawer's slide play out.
        val v = a.window.decorView
        val c = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); v.draw(c) }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun waitUntil(ok: () -> Boolean) {
        repeat(600) { if (ok()) return; idle(); Thread.sleep(50) }
        error("timed out")
    }

    private fun bar(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.tag == "xc_help_bar" }?.text?.toString()
}
