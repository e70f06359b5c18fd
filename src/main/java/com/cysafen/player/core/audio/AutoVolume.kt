package com.cysafen.player.core.audio

import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.WeakHashMap

/**
 * Auto volume: evens out loud and quiet channels with a leveller on each player's audio session
 * (a limiter with make-up gain on Android 9+, a loudness boost before). [setEnabled] switches it
 * on every player it knows; players are found on the screens ([scan]) or handed in ([attach]).
 */
object AutoVolume {

    @Volatile var enabled = false
        private set

    /** Each known player with its current effect (null while off or unavailable). */
    private val players = WeakHashMap<ExoPlayer, AudioEffect?>()

    fun setEnabled(on: Boolean) {
        enabled = on
        synchronized(players) { players.keys.toList() }.forEach { apply(it) }
    }

    /** Follows [player] from now on: its effect tracks the setting and its audio session. */
    fun attach(player: ExoPlayer) {
        synchronized(players) {
            if (players.containsKey(player)) return
            players[player] = null
        }
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) = apply(player)
        })
        apply(player)
    }

    /** Attaches the players of the PlayerViews under [root]. */
    fun scan(root: View) {
        if (root is PlayerView) (root.player as? ExoPlayer)?.let { attach(it) }
        if (root is ViewGroup) for (i in 0 until root.childCount) scan(root.getChildAt(i))
    }

    private fun apply(player: ExoPlayer) {
        val old = synchronized(players) { players[player] }
        runCatching { old?.release() }
        val session = runCatching { player.audioSessionId }.getOrDefault(C.AUDIO_SESSION_ID_UNSET)
        val fx = if (enabled && session != C.AUDIO_SESSION_ID_UNSET && session != 0)
            runCatching { leveller(session) }.getOrNull() else null
        synchronized(players) { players[player] = fx }
    }

    private fun leveller(session: Int): AudioEffect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cfg = DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                false, 0, false, 0, false, 0, true).build()
            DynamicsProcessing(0, session, cfg).apply {
                // Quiet programmes come up 8 dB; peaks above -10 dB are held down hard.
                setInputGainAllChannelsTo(8f)
                setLimiterAllChannelsTo(DynamicsProcessing.Limiter(true, true, 0, 5f, 200f, 10f, -10f, 0f))
                enabled = true
            }
        } else {
            LoudnessEnhancer(session).apply {
                setTargetGain(600)
                enabled = true
            }
        }
}
