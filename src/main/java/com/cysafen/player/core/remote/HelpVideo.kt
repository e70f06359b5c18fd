package com.cysafen.player.core.remote

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R

/**
 * Live-video backdrop for the on-screen Help menu: the video of every
 * visible PlayerView is routed into a TextureView added inside that
 * PlayerView's content frame, so the menu can be drawn over it.
 *
 * Audio keeps playing through the ORIGINAL PlayerView — the mirror only
 * re-binds the video output. A PlayerView that switches to another player
 * gets that player bound to its mirror.
 */
object HelpVideo {
    /** True while help is open and mirroring. */
    var on = false; private set

    private class Mirror(val view: PlayerView, val texture: TextureView) {
        var player: Player? = null   // the player we last bound to the mirror
        var stamp = 0L               // SurfaceTexture.getTimestamp() last seen
        var frameAt = 0L             // elapsedRealtime when the clock last moved
        var setAt = 0L               // elapsedRealtime of the last (re)bind
    }

    private val mirrors = ArrayList<Mirror>()

    /**
     * Poll/repair cycle. Frame health is read from the mirror's surface
     * clock (SurfaceTexture.getTimestamp()): when it has not moved for
     * 2.5 s while the player is playing, the player is re-bound to the
     * mirror, at most once per 5 s.
     */
    fun tick(top: Activity?) {
        // This is set before the activity check, so release() still runs its unwind even if no
        // decor view was found.
        on = true
        val now = SystemClock.elapsedRealtime()
        // Drop mirrors whose PlayerView left the window.
        mirrors.removeAll {
            // Detached views are dropped and their mirror TextureView is removed, even when no
            // activity is passed.
            val dead = !it.view.isAttachedToWindow
            if (dead) runCatching { (it.texture.parent as? ViewGroup)?.removeView(it.texture) }
            dead
        }
        val decor = top?.window?.decorView ?: return
        val seen = playerViews(decor)
        for (pv in seen) {
            val p = pv.player ?: continue
            // With no content frame no mirror is made, so the lookup is repeated on every tick.
            val mirror = mirrors.firstOrNull { it.view === pv } ?: run {
                // First sight: insert a TextureView just above the source
                // video surface in the same content frame, filling it.
                val frame = pv.findViewById<ViewGroup>(R.id.exo_content_frame)
                    ?: return@run null
                val tv = TextureView(pv.context)
                // This places the mirror just above the video surface. For example, a surface at
                // index 0 puts the mirror at 1. With no surface, -1 + 1 gives index 0.
                val idx = ((pv.videoSurfaceView?.let { frame.indexOfChild(it) } ?: -1) + 1)
                    .coerceIn(0, frame.childCount)
                frame.addView(tv, idx, ViewGroup.LayoutParams(-1, -1))
                Mirror(pv, tv).also { mirrors.add(it) }
            } ?: continue
            // Surface-clock heartbeat.
            val stamp = runCatching { mirror.texture.surfaceTexture?.timestamp }.getOrNull() ?: 0L
            // A missing surfaceTexture reads as 0, so the clock only counts as moving once frames
            // arrive.
            if (stamp != mirror.stamp) { mirror.stamp = stamp; mirror.frameAt = now }
            // Bind when the player changed, or when a playing player has
            // delivered no frame for 2.5 s and the last bind is over 5 s old.
            if (mirror.player !== p ||
                (p.isPlaying && now - mirror.frameAt > 2500 && now - mirror.setAt > 5000)
            ) {
                Log.i("XCRemote", "video -> page" +
                    if (mirror.player === p) " again (no frame for ${now - mirror.frameAt} ms)" else "")
                // Resetting frameAt gives the new binding a 2.5 s grace period before it can count
                // as stalled.
                mirror.player = p; mirror.setAt = now; mirror.frameAt = now
                runCatching { p.setVideoTextureView(mirror.texture) }
            }
        }
    }

    /** Called on exit: put every PlayerView back on its surface and unwind. */
    fun release() {
        // Returns early if tick() was never called and no mirrors remain.
        if (!on && mirrors.isEmpty()) return
        on = false
        for (m in mirrors) runCatching {
            val player = m.view.player
            when (val s = m.view.videoSurfaceView) {
                is SurfaceView -> player?.setVideoSurfaceView(s)
                is TextureView -> player?.setVideoTextureView(s)
            }
            (m.texture.parent as? ViewGroup)?.removeView(m.texture)
        }
        mirrors.clear()
    }

    /** Any visible PlayerView in the window with a playing player. */
    fun playing(top: Activity?): Boolean {
        val decor = top?.window?.decorView ?: return false
        return playerViews(decor).any { runCatching { it.player?.isPlaying == true }.getOrDefault(false) }
    }

    private fun playerViews(root: View): List<PlayerView> {
        val out = ArrayList<PlayerView>()
        fun walk(v: View) {
            // Hidden subtrees are skipped entirely.
            if (v.visibility != View.VISIBLE) return
            // The walk stops at a PlayerView and never looks inside it, so PlayerViews nested in
            // one are not collected.
            if (v is PlayerView) { out.add(v); return }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
