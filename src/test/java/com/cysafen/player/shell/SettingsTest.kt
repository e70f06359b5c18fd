package com.cysafen.player.shell

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.cysafen.player.AppStartTest.Companion.all
import com.cysafen.player.R
import com.cysafen.player.Stub
import com.cysafen.player.core.audio.AutoVolume
import com.cysafen.player.core.database.repository.FavoritesOrder
import com.cysafen.player.core.diagnostics.AppLogs
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.live.repository.CategorySettingsRepository
import com.cysafen.player.features.login.activity.ServerActivity
import com.cysafen.player.features.parental.WebStateRepository
import com.cysafen.player.features.settings.activity.SettingsActivity
import com.cysafen.player.features.splash.activity.SplashActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Settings, the parental lock, the app-level services and the unsupported-device gate. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager(app)

    @Test
    fun pinPromptRefusesWrongPinAndUnlocksWithTheRightOne() {
        login()
        // The website's parental state (demo: on, PIN 0000, category 9 locked) as the login stores it.
        assertTrue(runBlocking { WebStateRepository(app).sync(true) })
        val s = settings().get()
        // Turning the lock off needs the PIN: a wrong one is refused and the lock stays on.
        click(row(s, "Parental lock"))
        pin("1234")
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing)
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.pinError).visibility)
        assertTrue(ParentalLock.isEnabled(app))
        pin("0000")
        assertFalse(prompt.isShowing || ParentalLock.isEnabled(app))
        // On again with the stored PIN: no question, and the category is locked again.
        click(row(s, "Parental lock"))
        assertEquals(setOf("9"), ParentalLock.activeLockedIds(app))
        // The right PIN (asked before changing it) unlocks for this session while the lock stays on.
        click(row(s, "Parental PIN"))
        pin("1111")
        assertEquals(setOf("9"), ParentalLock.activeLockedIds(app))
        pin("0000")
        assertTrue(ParentalLock.isEnabled(app) && ParentalLock.isUnlocked())
        assertEquals(emptySet<String>(), ParentalLock.activeLockedIds(app))
        // Then a new PIN of 4 to 8 digits.
        val choose = ShadowDialog.getLatestDialog()
        assertEquals("Choose a PIN", choose.findViewById<TextView>(R.id.pinTitle).text)
        pin("12")
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.pinError).visibility)
    }

    @Test
    fun cloudStateReplacesTheStoredOneAndARefusalKeepsIt() {
        login()
        assertTrue(runBlocking { WebStateRepository(app).sync(true) })
        // A refused reply (the login no longer valid) leaves the stored lock as it was.
        prefs.saveCredentials(Stub.url, "demo", "wrong")
        assertFalse(runBlocking { WebStateRepository(app).sync(true) })
        assertTrue(ParentalLock.isEnabled(app))
        // Another account's state replaces it: trial has no lock and category 9 switched off.
        login("trial", "trial123")
        runBlocking { WebStateRepository(app).sync(true); CategorySettingsRepository().syncFromCloud("trial") }
        assertFalse(ParentalLock.isEnabled(app))
        assertEquals(setOf("9"), prefs.disabledLiveCategoryIds)
    }

    @Test
    fun settingsChangesAreStoredAndReadByTheirUsers() {
        val s = settings().get()
        val auto = prefs.isAutoVolumeEnabled
        click(row(s, "Auto volume"))
        assertEquals(!auto, prefs.isAutoVolumeEnabled)
        assertEquals(!auto, AutoVolume.enabled)
        // The favourites order from the choice dialog is the order Home's favourites row gets.
        click(row(s, "Favourites order"))
        val choice = ShadowDialog.getLatestDialog()
        click(all(choice.window!!.decorView).first { (it as? TextView)?.text == "By name" }.parent as View)
        assertFalse(choice.isShowing)
        assertEquals("name", prefs.favoritesOrder)
        assertEquals(listOf("Alpha", "bravo", "Charlie"),
            FavoritesOrder.apply(app, listOf("Charlie", "Alpha", "bravo"), { it }, { 0 }))
        assertTrue(texts(s).contains("By name"))
    }

    @Test
    fun goingToTheBackgroundTurnsTheVpnOffUnlessPersistentAccessIsOn() {
        login()
        val c = settings()
        prefs.isVpnEnabled = true
        background(c)
        assertFalse(prefs.isVpnEnabled)
        // "Keep VPN on in the background" in Settings keeps it on.
        c.restart().resume()
        click(row(c.get(), "Keep VPN on in the background"))
        assertTrue(prefs.hasPersistentVpnAccess())
        prefs.isVpnEnabled = true
        background(c)
        assertTrue(prefs.isVpnEnabled)
    }

    @Test
    fun uncaughtCrashIsSavedToALocalLogFile() {
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread("worker"), IllegalStateException("boom"))
        val log = AppLogs.dir(app).listFiles()!!.first { it.name.startsWith("crash-") }.readText()
        assertTrue(log, "thread: worker" in log && "IllegalStateException: boom" in log)
    }

    @Test
    fun unsupportedDeviceShowsOnlyTheNotice() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        try {
            val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertTrue(texts(a).toString(), "Device not supported" in texts(a) &&
                texts(a).any { it.startsWith("This app needs Android 6.0 or newer") })
            // The remote keys open nothing from here; Exit has the focus and leaves.
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS))
            assertEquals(null, shadowOf(app).nextStartedActivity)
            val exit = a.findViewById<View>(R.id.unsupportedExit)
            assertTrue(exit.isFocused)
            click(exit)
            assertTrue(a.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun privacyPolicyOpensInABrowserOrShowsItsAddress() {
        val a = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        val link = all(a.window.decorView).first { (it as? TextView)?.text == "Privacy policy" }
        click(link)
        val url = Install.site("privacy")
        assertEquals(url, shadowOf(app).nextStartedActivity?.dataString)
        // A TV without a browser shows the address instead.
        shadowOf(app).checkActivities(true)
        click(link)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { url in it })
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun login(user: String = "demo", password: String = "demo123") {
        Install.choose(app, Stub.url)
        prefs.saveCredentials(Stub.url, user, password)
    }

    private fun settings(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().also { idle() }

    /**
     * The process stops as Android reports it. Robolectric keeps ProcessLifecycleOwner (a static)
     * from earlier tests in this JVM, so its stop is sent here once the last screen has stopped.
     */
    private fun background(c: ActivityController<*>) {
        c.pause().stop()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).apply {
            handleLifecycleEvent(Lifecycle.Event.ON_START)
            handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        idle()
    }

    private fun texts(a: Activity) = texts(a.window.decorView)

    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** The Settings row titled [title]. */
    private fun row(a: Activity, title: String) =
        all(a.window.decorView).first { (it as? TextView)?.text == title }.parent.parent as View

    /** Types [pin] into the PIN dialog in front and presses its button. */
    private fun pin(pin: String) {
        val d: Dialog = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.pinInput).setText(pin)
        click(d.findViewById(R.id.pinPositive))
    }

    private fun click(v: View) {
        v.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
