package com.cysafen.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cysafen.player.features.login.activity.ServerActivity
import com.cysafen.player.features.splash.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app starts as Android starts it and, on a fresh install, reaches the server-address screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun freshInstallOpensServerAddressScreen() {
        // PlayerApp.onCreate has already run: the manifest names it as the application.
        assertTrue(RuntimeEnvironment.getApplication() is PlayerApp)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(ServerActivity::class.java, next).setup().get()
        // The built-in address is tried quietly first; the field comes back once it fails.
        val field = waitFor(screen) { all(it).filterIsInstance<EditText>().firstOrNull { f -> f.isShown } }
        val texts = all(screen.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
            .map { it.text.toString() }.filter { it.isNotBlank() }
        assertTrue(texts.toString(), "Server address" in texts && "Continue" in texts)
        assertTrue(field.isFocusable)
        shot(screen, texts)
    }

    companion object {
        fun all(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

        /** Runs the main looper until [find] gives a value (at most 20 s). */
        fun <T : Any> waitFor(a: Activity, find: (View) -> T?): T {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                find(a.window.decorView)?.let { return it }
                Thread.sleep(50)
            }
            error("timed out waiting on ${a.javaClass.simpleName}")
        }

        /** Saves the screen as a PNG (-Dshot.path) and prints the texts on it. */
        fun shot(a: Activity, texts: List<String>) {
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("shot.path", "target/shot.png"))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${a.javaClass.simpleName} saved to $out; texts: $texts")
        }
    }
}
