package com.cysafen.player.features.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.R
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.LiveHistoryRepository
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.sync.SyncKeys
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.databinding.ActivityPlayerBinding
import com.cysafen.player.features.chat.ChatPanel
import com.cysafen.player.features.player.multiview.MultiViewActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The live player: plays one channel of a list (a category, the favourites, a row) with now and
 * next from the stored guide; the previous/next buttons and CHANNEL_UP/DOWN zap within the list.
 * Extras: `stream_id` (Int), the channel, and `stream_ids` (IntArray), its list in order.
 */
class PlayerActivity : BaseActivity() {

    private lateinit var b: ActivityPlayerBinding
    private lateinit var player: ExoPlayer
    private lateinit var chat: ChatPanel
    private val db by lazy { DatabaseProvider.get(this) }
    private val prefs by lazy { PreferenceManager(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val hm = SimpleDateFormat("HH:mm", Locale.getDefault())

    private var list: List<ChannelEntity> = emptyList()
    private var index = 0

    private val tick = object : Runnable {
        override fun run() {
            b.txtClock.text = hm.format(Date())
            list.getOrNull(index)?.let { ch -> lifecycleScope.launch { showGuide(ch) } }
            handler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        player = ExoPlayer.Builder(this).build()
        b.playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                b.progressBar.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (state == Player.STATE_READY) b.txtPlayerError.visibility = View.GONE
            }
            override fun onPlayerError(error: PlaybackException) {
                b.progressBar.visibility = View.GONE
                b.txtPlayerError.text = "This channel cannot be played right now.\nPlease try again or choose another channel."
                b.txtPlayerError.visibility = View.VISIBLE
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                b.btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            }
        })
        // The other buttons have no function on this player.
        for (v in listOf(b.btnInfo, b.btnProgram, b.btnAspect, b.btnSubtitle, b.btnDecoder, b.btnAi, b.btnVpn, b.btnVpnRotate, b.btnMore))
            v.visibility = View.GONE
        chat = ChatPanel(this, b.btnChat)
        b.btnChat.setOnClickListener { chat.open() }
        b.btnBack.setOnClickListener { finish() }
        b.btnPrev.setOnClickListener { zap(-1) }
        b.btnNext.setOnClickListener { zap(1) }
        b.btnPlayPause.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        b.btnGrid.setOnClickListener {
            val ch = list.getOrNull(index) ?: return@setOnClickListener
            startActivity(Intent(this, MultiViewActivity::class.java).putExtra("stream_id", ch.streamId))
        }
        for (i in 0 until b.controlsRow.childCount) b.controlsRow.getChildAt(i).setOnFocusChangeListener { v, f ->
            if (f) b.txtFocusLabel.text = v.contentDescription
        }
        val id = intent.getIntExtra("stream_id", 0)
        val ids = (intent.getIntArrayExtra("stream_ids") ?: intArrayOf(id)).toList()
        lifecycleScope.launch {
            val byId = ids.chunked(400).flatMap { db.channelDao().getByStreamIds(it) }.associateBy { it.streamId }
            list = ids.mapNotNull { byId[it] }
            index = list.indexOfFirst { it.streamId == id }
            if (index < 0) { finish(); return@launch }
            play()
            b.btnPlayPause.requestFocus()
        }
    }

    private fun play() {
        val ch = list[index]
        b.txtChannelNumber.text = ch.num?.takeIf { it > 0 }?.toString().orEmpty()
        b.txtChannelTitle.text = ch.name.orEmpty()
        Coil.imageLoader(this).enqueue(ImageRequest.Builder(this)
            .data(ch.streamIcon?.takeIf { it.startsWith("http") }).target(b.imgChannelLogo).build())
        b.txtPlayerError.visibility = View.GONE
        b.progressBar.visibility = View.VISIBLE
        player.setMediaItem(MediaItem.fromUri("${prefs.server.trimEnd('/')}/live/${prefs.username}/${prefs.password}/${ch.streamId}.ts"))
        player.prepare()
        player.playWhenReady = true
        lifecycleScope.launch { showGuide(ch) }
    }

    /** Moves [dir] channels along the list, round at its ends, and records the channel as watched. */
    private fun zap(dir: Int) {
        if (list.size < 2) return
        index = (index + dir).mod(list.size)
        play()
        LiveHistoryRepository(this).add(list[index].streamId)
    }

    /** Now and next of [ch] from the stored guide; a stale one is fetched for the channel first. */
    private suspend fun showGuide(ch: ChannelEntity) {
        val stamp = db.syncMetaDao().getTime(SyncKeys.epgKey(ch.streamId)) ?: 0L
        if (System.currentTimeMillis() - stamp > STALE) SyncManager(this).syncShortEpg(ch.streamId)
        val now = System.currentTimeMillis()
        val rows = ch.epgChannelId?.takeIf { it.isNotBlank() }
            ?.let { db.epgDao().getByEpgChannelIds(listOf(it), now, now + 86_400_000L) }.orEmpty()
        if (list.getOrNull(index) !== ch) return
        val cur = rows.firstOrNull { it.startTimestamp <= now }
        val next = rows.firstOrNull { it.startTimestamp >= (cur?.stopTimestamp ?: now) }
        b.txtNowTitle.text = cur?.title ?: "No programme information"
        b.txtNowTime.text = cur?.let { hm.format(Date(it.startTimestamp)) + " – " + hm.format(Date(it.stopTimestamp)) }.orEmpty()
        b.txtNextTitle.text = next?.title.orEmpty()
        b.txtNextTime.text = next?.let { hm.format(Date(it.startTimestamp)) }.orEmpty()
        for (v in listOf(b.labelNext, b.txtNextTime, b.txtNextTitle)) v.visibility = if (next != null) View.VISIBLE else View.GONE
        val part = cur?.let { (now - it.startTimestamp).toFloat() / (it.stopTimestamp - it.startTimestamp) } ?: 0f
        b.epgProgress.scaleX = part.coerceIn(0f, 1f)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && ::player.isInitialized) {
            if (chat.handlesKey(event.keyCode)) return true
            when (event.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP -> { zap(1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(-1); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { player.playWhenReady = !player.playWhenReady; return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() { super.onStart(); handler.post(tick) }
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

    private companion object {
        /** A channel's guide older than this is fetched again. */
        const val STALE = 3_600_000L
    }
}
