/*
 * Maps remote-control keys to actions for any Activity. handle() claims the six listed key codes
 * and acts only on the first key-down, starting the matching screen, toggling the end-side drawer
 * or showing the search overlay. Unlisted keys return false so normal dispatch continues.
 */
package com.cysafen.player.core.base

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.livetv.LiveTvActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.settings.activity.SettingsActivity

/** Remote-control key handling shared by the TV activities. */
object RemoteKeys {

    private val KEYS = setOf(
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_TV,
        KeyEvent.KEYCODE_DVR,
        KeyEvent.KEYCODE_SEARCH,
        KeyEvent.KEYCODE_SETTINGS
    )

    fun handle(act: Activity, e: KeyEvent): Boolean {
        // Auto-repeats of a listed key are consumed without acting, so holding a key doesn't
        // launch it repeatedly.
        if (e.repeatCount > 0) return e.keyCode in KEYS
        val down = e.action == KeyEvent.ACTION_DOWN
        if (e.keyCode !in KEYS) return false
        // Key-up of a listed key is consumed too, so neither half of the press reaches default
        // handling.
        if (!down) return true
        when (e.keyCode) {
            KeyEvent.KEYCODE_MENU -> toggleMenu(act)
            KeyEvent.KEYCODE_GUIDE -> open(act, TvGuideActivity::class.java)
            KeyEvent.KEYCODE_DVR -> open(act, CatchupActivity::class.java)
            KeyEvent.KEYCODE_TV -> open(act, LiveTvActivity::class.java)
            KeyEvent.KEYCODE_SETTINGS -> open(act, SettingsActivity::class.java)
            KeyEvent.KEYCODE_SEARCH -> SearchOverlay.show(act as AppCompatActivity)
        }
        return true
    }

    private fun open(act: Activity, cls: Class<*>) {
        if (cls.isInstance(act)) return        // already here
        // REORDER_TO_FRONT brings an existing instance of cls forward instead of stacking another.
        act.startActivity(Intent(act, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    fun toggleMenu(act: Activity): Boolean {
        // Returns false if there is no window, decor view or DrawerLayout; runCatching turns a
        // failing open or close into false.
        val drawer = act.window?.decorView?.let { find(it) } ?: return false
        return runCatching {
            if (drawer.isDrawerOpen(GravityCompat.END)) drawer.closeDrawer(GravityCompat.END)
            else drawer.openDrawer(GravityCompat.END)
        }.isSuccess
    }

    private fun find(v: View): DrawerLayout? {
        if (v is DrawerLayout) return v
        // Depth-first search in child order, so the first DrawerLayout found wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
}
