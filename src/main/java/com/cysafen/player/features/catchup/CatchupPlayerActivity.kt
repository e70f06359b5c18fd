/*
 * Plays, one after another, a list of items passed as a JSON string extra, using ExoPlayer behind
 * a custom overlay with a title, progress, a clock and buttons. onCreate parses the list, builds
 * the views, creates the player and starts item 0. Each item that reaches its end loses its saved
 * position, and then the next item plays or the activity finishes. Positions are saved under
 * posKey on pause and when skipping to the next item, and playAt resumes from a saved position of
 * at least one minute. Seeking by key builds up a target that commit applies after 900 ms without
 * keys. tick refreshes the progress every 500 ms from onStart to onStop, and hide closes the
 * overlay after 5 s without input.
 */
package com.cysafen.player.features.catchup

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.features.dashboard.home.HomeFont
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * The catch-up and Cinema player: plays the `shows` list of its intent in order — catch-up
 * programmes, a movie or a season's episodes.
 * The position of what was watched is kept in "xc_catchup_pos" (the store Cinema reads)
 * and cleared once an item plays to its end.
 */
class CatchupPlayerActivity : BaseActivity() {

    /** One entry of the `shows` extra; start/end are epoch ms for catch-up, 0/length for VOD. */
    private class Item(val title: String, val desc: String, val start: Long, val end: Long, val url: String)

    /**
     * Main-thread handler for commit, hide and tick. onDestroy clears all three.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val d: Float by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * d).toInt()

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var overlay: LinearLayout
    private lateinit var top: LinearLayout
    private lateinit var title: TextView
    private lateinit var time: TextView
    private lateinit var bar: ProgressBar
    private lateinit var clock: TextView
    private lateinit var hint: TextView
    private lateinit var status: TextView
    private lateinit var btnStart: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnFwd: TextView
    private lateinit var btnNext: TextView
    /**
     * overlay() gives focus to its first child, the Back button, when no visible view has focus.
     */
    private val buttons: LinearLayout by lazy { LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL } }

    private var items: List<Item> = emptyList()
    /**
     * Position in items of what is playing. refresh uses it to show or hide Next.
     */
    private var index = 0

    // Seek steps grow while LEFT/RIGHT keep coming; the move is made once they stop.
    private val steps = longArrayOf(10_000L, 30_000L, 60_000L, 300_000L, 600_000L)
    /**
     * Index into steps. It also sets how far the back and forward buttons move.
     */
    private var step = 0
    /**
     * Key presses in the current seek burst. Every four presses move step up one size.
     */
    private var presses = 0
    /**
     * Pending seek position in ms, or -1 when there is none. While it is set, refresh shows it
     * instead of the playing position and hide keeps the overlay open.
     */
    private var target = -1L

    /**
     * Applies the pending seek and ends the burst. It runs 900 ms after the last nudge.
     */
    private val commit = Runnable {
        if (target >= 0) player.seekTo(target)
        target = -1L; presses = 0; step = 0
        hint.visibility = View.GONE
        refresh()
    }
    /**
     * Closes the overlay only while playing with no seek pending, so a paused or seeking screen
     * keeps it.
     */
    private val hide = Runnable { if (player.isPlaying && target < 0) overlay(false) }
    private val tick = object : Runnable {
        // Reposts itself every 500 ms until onStop removes it.
        override fun run() { refresh(); handler.postDelayed(this, 500) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        items = parse(intent.getStringExtra("shows"))
        build()
        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Any ready state hides the loading or error text.
                if (state == Player.STATE_READY) status.visibility = View.GONE
                // STATE_ENDED moves to the next item or finishes the activity.
                if (state == Player.STATE_ENDED) ended()
                refresh()
            }
            override fun onPlayerError(error: PlaybackException) {
                status.text = "This could not be played right now. Please try again."
                status.visibility = View.VISIBLE
                overlay(true)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { refresh() }
        })
        // With nothing playable, the activity finishes right after the player is created, and
        // onDestroy releases the player.
        if (items.isEmpty()) { finish(); return }
        playAt(0)
    }

    private fun parse(s: String?): List<Item> {
        // Missing or malformed JSON gives an empty list, and entries without a url are dropped
        // below.
        val a = s?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Item(it.optString("title"), it.optString("desc"), it.optLong("start"), it.optLong("end"), it.optString("url"))
        }.filter { it.url.isNotBlank() }
    }

    // ── views ───────────────────────────────────────────────────────────────
    private fun text(s: String, sp: Float, color: Int = 0xFFF2F3F5.toInt(), weight: Int = 500) = TextView(this).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * d)
        setTextColor(color)
        typeface = HomeFont.of(this@CatchupPlayerActivity, weight)
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /**
     * Focus and clicks both restart the 5 s hide timer, so the overlay stays open while the
     * buttons are in use.
     */
    private fun button(label: String, onClick: () -> Unit) = text(label, 13f, 0xFFF2F3F5.toInt(), 600).apply {
        setPadding(dp(14), dp(8), dp(14), dp(8))
        isFocusable = true; isClickable = true; maxLines = 1
        background = GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = 8f * d }
        setOnFocusChangeListener { v, f ->
            (v as TextView).setTextColor(if (f) 0xFF081214.toInt() else 0xFFF2F3F5.toInt())
            v.background = GradientDrawable().apply {
                setColor(if (f) 0xFFF1F9FA.toInt() else 0x33FFFFFF); cornerRadius = 8f * d
            }
            if (f) later()
        }
        setOnClickListener { onClick(); later() }
    }

    private fun build() {
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        // The built-in controller is off. The overlay and dispatchKeyEvent take its place, and the
        // view itself never takes focus.
        playerView = PlayerView(this).apply { useController = false; isFocusable = false }
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(32), dp(20), dp(32), dp(40))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xCC000000.toInt(), 0))
        }
        val logo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        top.addView(logo, LinearLayout.LayoutParams(dp(56), dp(40)).apply { marginEnd = dp(12) })
        top.addView(text(intent.getStringExtra("channel").orEmpty(), 15f, 0xFFBEC4CC.toInt(), 600))
        intent.getStringExtra("logo")?.takeIf { it.isNotBlank() }?.let {
            Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(it).target(logo).build())
        }
        root.addView(top, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(48), dp(32), dp(24))
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xF0000000.toInt(), 0))
        }
        title = text("", 22f, weight = 700)
        time = text("", 13f, 0xFFA1AFBA.toInt(), 400).apply { setPadding(0, dp(4), 0, 0) }
        // Progress is in thousandths of the duration, and refresh maps the position onto it.
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        clock = text("", 12f, 0xFFA1AFBA.toInt(), 500)
        hint = text(MoveHintLabel(), 12f, 0xFF9DE3EE.toInt(), 600).apply { visibility = View.GONE }
        val bars = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(bar, LinearLayout.LayoutParams(0, dp(4), 1f))
            addView(clock, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) })
        }
        btnBack = button(StepLabel(false, this)()) { jump(-1) }
        btnFwd = button(StepLabel(true, this)()) { jump(1) }
        btnStart = button(StartOverLabel()) { startOver() }
        btnNext = button(NextLabel()) { next() }
        val about = button(AboutLabel()) {
            items.getOrNull(index)?.let { showInfoDialog(it.title, it.desc.ifBlank { "No description." }) }
        }
        // Back is added first, so it is the button focused when the overlay opens with no focus.
        for (b in listOf(button(BackLabel()) { finish() }, btnStart, btnBack, btnFwd, btnNext, about))
            buttons.addView(b, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(10) })
        overlay.addView(title)
        overlay.addView(time)
        overlay.addView(bars, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        overlay.addView(hint, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        overlay.addView(buttons, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        status = text("Loading…", 14f, 0xFFF2F3F5.toInt(), 500).apply { gravity = Gravity.CENTER; Loading.attach(this) }
        root.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
    }

    // ── playback ────────────────────────────────────────────────────────────
    private fun posPrefs() = getSharedPreferences("xc_catchup_pos", Context.MODE_PRIVATE)

    /** Live channels have no position to keep. */
    private fun keeps(url: String) = !posKey(url).startsWith("live/")

    private fun playAt(i: Int) {
        val it = items.getOrNull(i) ?: return
        index = i
        // A new item drops any seek still pending from the previous one.
        target = -1L; presses = 0; step = 0
        title.text = it.title
        // Times are shown only when the item has a real span. An item with start 0 and end equal
        // to its length gets no time line.
        time.text = if (it.start > 0 && it.end > it.start) {
            val day = SimpleDateFormat("EEE d MMM  HH:mm", Locale.getDefault()).format(Date(it.start))
            day + " – " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it.end))
        } else ""
        time.visibility = if (time.text.isEmpty()) View.GONE else View.VISIBLE
        status.text = "Loading…"; status.visibility = View.VISIBLE
        // A resume point shows in Cinema from one minute on; the player resumes from the same.
        val at = if (keeps(it.url)) posPrefs().getLong(posKey(it.url), 0L).takeIf { p -> p >= 60_000L } ?: 0L else 0L
        // The starting position is given with the media item, so playback begins there instead of
        // at 0.
        player.setMediaItem(MediaItem.fromUri(it.url), at)
        player.prepare()
        player.playWhenReady = true
        overlay(true)
        refresh()
    }

    /** Keeps the position of the item on screen. */
    private fun save() {
        val it = items.getOrNull(index) ?: return
        // Skips when the player was never created or the item is live.
        if (!::player.isInitialized || !keeps(it.url)) return
        val pos = player.currentPosition
        // A position of 0 is not stored, so an item that never started keeps its earlier resume
        // point.
        if (pos > 0) posPrefs().edit().putLong(posKey(it.url), pos).apply()
    }

    private fun ended() {
        // An item played to its end loses its resume point, so it starts from 0 next time.
        items.getOrNull(index)?.let { posPrefs().edit().remove(posKey(it.url)).apply() }
        // After the last item the activity closes.
        if (index + 1 < items.size) playAt(index + 1) else finish()
    }

    private fun next() {
        // On the last item, Next does nothing.
        if (index + 1 >= items.size) return
        // The current position is saved first, so the skipped item can be resumed later.
        save()
        playAt(index + 1)
    }

    private fun startOver() {
        // The resume point is cleared as well, so leaving right away does not bring the old
        // position back.
        items.getOrNull(index)?.let { posPrefs().edit().remove(posKey(it.url)).apply() }
        player.seekTo(0)
        player.playWhenReady = true
    }

    private fun jump(dir: Int) {
        // The buttons move by the current step at once, with no 900 ms wait. Going 30 s back from
        // 0:20 lands on 0:00.
        if (!player.isCurrentMediaItemSeekable) return
        player.seekTo((player.currentPosition + dir * steps[step]).coerceAtLeast(0))
        refresh()
    }

    /** LEFT / RIGHT: move the seek target; the player goes there once the keys stop. */
    private fun nudge(dir: Int) {
        if (!player.isCurrentMediaItemSeekable) return
        // An unknown duration puts no upper bound on the target.
        val dur = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        presses++
        step = minOf(steps.size - 1, presses / 4)
        // Adds to the pending target and keeps it at least 1 s before the end. From 5:00 in a 6:00
        // item, three presses reach 5:30, and the fourth, now 30 s, stops at 5:59.
        target = ((if (target < 0) player.currentPosition else target) + dir * steps[step])
            .coerceIn(0L, maxOf(0L, dur - 1000L))
        hint.visibility = View.VISIBLE
        overlay(true)
        handler.removeCallbacks(commit)
        // Every press restarts the 900 ms wait, so the seek happens only after the keys stop.
        handler.postDelayed(commit, 900)
        refresh()
    }

    /** The current seek step, e.g. "30 s" or "5 min". */
    fun stepName(): String {
        val s = steps[step] / 1000
        return if (s < 60) "$s s" else "${s / 60} min"
    }

    private fun hms(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        // 3_725_000 ms gives 1:02:05, and 65_000 ms gives 1:05.
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    private fun refresh() {
        // Guard for calls made before the player exists.
        if (!::player.isInitialized) return
        val seekable = player.isCurrentMediaItemSeekable
        // A zero or unknown duration hides the bar and shows only the elapsed time.
        val dur = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }
        val pos = if (target >= 0) target else player.currentPosition
        // 90 s into a 60 min item gives 25 of 1000.
        bar.progress = if (dur != null) (pos * 1000 / dur).toInt().coerceIn(0, 1000) else 0
        bar.visibility = if (dur != null) View.VISIBLE else View.INVISIBLE
        clock.text = if (dur != null) hms(pos) + " / " + hms(dur) else hms(pos)
        btnBack.text = StepLabel(false, this)()
        btnFwd.text = StepLabel(true, this)()
        // Seeking buttons are shown only when the item can seek.
        for (b in listOf(btnBack, btnFwd, btnStart)) b.visibility = if (seekable) View.VISIBLE else View.GONE
        btnNext.visibility = if (index + 1 < items.size) View.VISIBLE else View.GONE
    }

    private fun overlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        top.visibility = overlay.visibility
        if (show) {
            // Reopening the overlay keeps the button that was focused, as long as it is still
            // shown.
            if (currentFocus?.isShown != true) buttons.getChildAt(0).requestFocus()
            later()
        }
    }

    /**
     * Every call restarts the 5 s countdown to hide.
     */
    private fun later() { handler.removeCallbacks(hide); handler.postDelayed(hide, 5000) }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys act on key-down only. Returning true keeps a key from reaching the focused button.
        if (event.action == KeyEvent.ACTION_DOWN && ::player.isInitialized) {
            val shown = overlay.visibility == View.VISIBLE
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { player.playWhenReady = !player.playWhenReady; overlay(true); return true }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { nudge(1); return true }
                KeyEvent.KEYCODE_MEDIA_REWIND -> { nudge(-1); return true }
                KeyEvent.KEYCODE_MEDIA_NEXT -> { next(); return true }
                // While playing, BACK first hides the overlay. Otherwise it goes on to the default
                // handling.
                KeyEvent.KEYCODE_BACK -> if (shown && target < 0 && player.isPlaying) { overlay(false); return true }
                // With the overlay shown, LEFT and RIGHT move between buttons, unless a seek burst
                // is running, in which case they keep seeking.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> if (!shown || target >= 0) {
                    nudge(if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1); return true
                }
                // With the overlay hidden, CENTER and ENTER toggle play or pause and bring the
                // overlay up.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!shown) {
                    player.playWhenReady = !player.playWhenReady; overlay(true); return true
                }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> if (!shown) { overlay(true); return true }
            }
            // Any other key while the overlay is up keeps it open for 5 s more.
            if (shown) later()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() { super.onStart(); handler.post(tick) }
    /**
     * The position is saved on every pause, so leaving the screen keeps the resume point.
     */
    override fun onPause() { save(); super.onPause() }
    override fun onStop() {
        handler.removeCallbacks(tick)
        if (::player.isInitialized) player.pause()
        super.onStop()
    }
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    companion object {
        /** The resume key, the same form as Cinema's: "movie/12.mp4", "series/40.mkv"; a programme keeps its time: "timeshift/60/2026-01-02:20-00/7.ts". */
        fun posKey(url: String) =
            url.substringAfter("://").split('/').let { "" + it.getOrNull(1) + "/" + it.takeLast(if (it.getOrNull(1) == "timeshift") 3 else 1).joinToString("/") }
    }
}
