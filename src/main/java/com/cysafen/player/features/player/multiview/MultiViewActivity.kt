package com.cysafen.player.features.player.multiview

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.AppDatabase
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.databinding.ActivityMultiviewBinding
import com.cysafen.player.features.account.AccountManage
import kotlinx.coroutines.launch

/**
 * Multi-view: up to four live channels at once in a 2×2 grid. The plan's connection limit
 * decides how many windows play; the others show how to add a screen. OK on an empty window
 * picks a channel, OK on a playing one opens its menu; the sound follows the focused window.
 * Extra `stream_id` (Int) starts the first window on that channel.
 */
class MultiViewActivity : BaseActivity() {

    private lateinit var b: ActivityMultiviewBinding
    val prefs: PreferenceManager by lazy { PreferenceManager(this) }
    val db: AppDatabase by lazy { DatabaseProvider.get(this) }

    /** Windows the plan allows at once. */
    var allowed: Int = 0
        private set

    /** The hint over each window beyond the plan, null on the allowed ones. */
    val lockHints = arrayOfNulls<TextView>(4)

    /** Channels by stream id, for the window labels (the picker adds what it hands over). */
    internal val known = HashMap<Int, ChannelEntity>()

    private val streams = IntArray(4)
    private val players = arrayOfNulls<ExoPlayer>(4)
    private var selected = 0
    private var started = false

    private lateinit var slots: List<FrameLayout>
    private lateinit var views: List<PlayerView>
    private lateinit var labels: List<TextView>
    private lateinit var spinners: List<ProgressBar>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMultiviewBinding.inflate(layoutInflater)
        slots = listOf(b.slot1, b.slot2, b.slot3, b.slot4)
        views = listOf(b.playerView1, b.playerView2, b.playerView3, b.playerView4)
        labels = listOf(b.label1, b.label2, b.label3, b.label4)
        spinners = listOf(b.progress1, b.progress2, b.progress3, b.progress4)
        slots.forEachIndexed { i, s ->
            s.setOnClickListener { onSlot(i) }
            s.setOnLongClickListener { if (i < allowed && streams[i] != 0) windowMenu(i); true }
            s.setOnFocusChangeListener { _, f -> if (f) select(i) }
        }
        setContentView(setupGlobalRightDrawer(b.root, b.btnMore))

        streams[0] = intent.getIntExtra("stream_id", 0)
        applyLimit(planWindows(prefs.maxConnections))
        b.slot1.requestFocus()
        lifecycleScope.launch {
            runCatching { db.channelDao().getAll() }.getOrNull()?.forEach { known[it.streamId] = it }
            for (i in 0 until 4) label(i)
            // The plan may have changed since the last login: one quiet check.
            checkLimitLoop(1, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        for (i in 0 until allowed) if (streams[i] != 0 && players[i] == null) start(i)
    }

    // Live streams hold connections: nothing plays while the screen is hidden.
    override fun onStop() {
        started = false
        for (i in 0 until 4) release(i)
        super.onStop()
    }

    /** Windows for a plan of [maxConnections] connections: one each, between one and four. */
    fun planWindows(maxConnections: Int): Int = maxConnections.coerceIn(1, 4)

    /** Lets [n] windows play; the rest stop and show a lock hint. */
    fun applyLimit(n: Int) {
        allowed = n
        for (i in 0 until 4) {
            if (i >= n) {
                release(i)
                streams[i] = 0
                val hint = lockHints[i] ?: TextView(this).apply {
                    gravity = Gravity.CENTER
                    setTextColor(0xFFF2F3F5.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setBackgroundColor(0xE608090C.toInt())
                    setPadding(40, 0, 40, 0)
                    slots[i].addView(this, FrameLayout.LayoutParams(-1, -1))
                }
                lockHints[i] = hint
                setLockHint(hint)
            } else {
                lockHints[i]?.let { slots[i].removeView(it) }
                lockHints[i] = null
                if (started && streams[i] != 0 && players[i] == null) start(i)
            }
            label(i)
        }
    }

    /** The text over a window beyond the plan. */
    fun setLockHint(hint: TextView) {
        val max = planWindows(prefs.maxConnections)
        hint.text = "Your plan plays $max ${if (max == 1) "screen" else "screens"} at the same time.\n" +
            "Press OK to add a screen."
    }

    internal fun streamOf(slot: Int) = streams[slot]

    private fun name(id: Int) = known[id]?.name?.trim().orEmpty().ifBlank { "Channel $id" }

    private fun label(i: Int) {
        labels[i].visibility = if (i >= allowed) View.GONE else View.VISIBLE
        labels[i].text = if (streams[i] == 0) "Empty: press OK to choose a channel"
                         else (if (i == selected) "🔊  " else "") + name(streams[i])
    }

    private fun onSlot(i: Int) {
        when {
            i >= allowed -> addScreen()
            streams[i] == 0 -> MultiViewPicker.show(this, i)
            else -> windowMenu(i)
        }
    }

    /** The focused window has the sound. */
    private fun select(i: Int) {
        selected = i
        for (k in 0 until 4) { players[k]?.volume = if (k == i) 1f else 0f; label(k) }
    }

    private fun windowMenu(i: Int) {
        val others = (0 until allowed).filter { it != i && streams[it] != 0 }
        val items = mutableListOf<Pair<String, () -> Unit>>("Change channel" to { MultiViewPicker.show(this, i) })
        if (others.isNotEmpty()) items += "Swap with another window" to {
            val liveNow = others.map { streams[it] }
            showChoiceDialog("Swap with", liveNow.map(::name), 0, MakeLiveSwap(liveNow, this, i))
        }
        items += "Close this window" to { put(i, 0) }
        if (allowed < 4) items += "Add a screen to my plan" to { addScreen() }
        showChoiceDialog(name(streams[i]), items.map { it.first }, 0, WindowMenuRun(items))
    }

    /** The add-screen offer; after a payment the new limit is polled and applied. */
    private fun addScreen() {
        val before = prefs.maxConnections
        AccountManage.addScreen(this) { paid ->
            if (paid) lifecycleScope.launch { checkLimitLoop(3, before) }
        }
    }

    /** Puts channel [id] (0 = none) in window [i]. */
    private fun put(i: Int, id: Int) {
        release(i)
        streams[i] = id
        if (id != 0 && started && i < allowed) start(i)
        label(i)
    }

    private fun start(i: Int) {
        val url = "${prefs.server.trimEnd('/')}/live/${prefs.username}/${prefs.password}/${streams[i]}.ts"
        val p = ExoPlayer.Builder(this).build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                spinners[i].visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
            override fun onPlayerError(error: PlaybackException) {
                spinners[i].visibility = View.GONE
                labels[i].text = "${name(streams[i])}: not available right now"
            }
        })
        p.volume = if (i == selected) 1f else 0f
        views[i].player = p
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        players[i] = p
    }

    private fun release(i: Int) {
        val p = players[i] ?: return
        players[i] = null
        views[i].player = null
        spinners[i].visibility = View.GONE
        p.release()
    }

    companion object {
        /** Puts [streamId] in [slot]; a window already showing it gets the slot's old channel. */
        fun makeLiveSwap(a: MultiViewActivity, slot: Int, streamId: Int) {
            val other = a.streams.indexOf(streamId)
            if (other == slot) return
            val old = a.streams[slot]
            a.put(slot, streamId)
            if (other >= 0) a.put(other, old)
        }
    }
}
