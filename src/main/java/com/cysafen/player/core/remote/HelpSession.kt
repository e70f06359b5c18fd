package com.cysafen.player.core.remote

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.cysafen.player.core.install.Install
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * One remote-help session on this TV. [barText] is what the connection banner shows.
 */
object HelpSession {

    /**
     * Session state is read and written on the main thread. Socket callbacks post back here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val main = Handler(Looper.getMainLooper())

    /** The thread that receives the pixel-copy results. */
    internal val shots: Handler by lazy {
        // The thread is started on first use and is never quit in this object.
        Handler(HandlerThread("XCRemote-shots").apply { start() }.looper)
    }
    internal val shotThread: HandlerDispatcher by lazy { shots.asCoroutineDispatcher() }

    /** "" = nothing, "waiting" = a code is up, "asking" = a helper wants in,
     *  "live" = a helping session is running. */
    var state = ""
        internal set
    /** The support code while [state] is "waiting". */
    var code = ""
        private set
    /** The staff name attached to the open session. */
    private var by = ""

    /** True while the server holds a help session. */
    internal var serverLive = false
    /** Whether the person must say yes before a session goes live. */
    private val needsYes: Boolean
        get() = true
    /** This person has answered yes to THIS session (internal to remote). */
    @JvmField @Volatile internal var agreed = false
    /** The TV refused a helping session this time round (internal). */
    internal var refusedLive = false
    /** We have already asked/seen a prompt for this session (internal). */
    internal var asked = false

    /** The open session state already pushed to the server (internal). */
    internal var sentState = ""

    /** May staff command this TV right now? */
    fun allowed(): Boolean = state == "live" && (!needsYes || agreed)

    /** Set to take the next picture at once. */
    @JvmField @Volatile internal var kicked = false

    fun kick() { kicked = true }

    /** The person asks for live help, or equally stops it when one is running. */
    fun request(act: Activity) {
        if (state == "live" || state == "waiting") askStop(act)
        else RemoteUi.requestHelp(act) { RemoteAgent.helpStart(act) }
    }

    /** Asks before stopping a waiting or live session. */
    fun askStop(act: Activity) {
        if (state != "live" && state != "waiting") return
        RemoteUi.confirm(act, "Stop remote help?",
            "${Install.supportCap} will not see your screen or press your buttons any more.",
            "Stop help", "Keep helping", onYes = StopAskAction(act))
    }

    /** The end of a running "allow for 24 hours", or 0 when there is none. */
    fun autoAllowUntil(c: Context): Long {
        val p = c.getSharedPreferences("xc_remote", Context.MODE_PRIVATE)
        val until = p.getLong("auto_allow_until", 0L)
        // An expired grant reads as 0, the same as none.
        return if (until > System.currentTimeMillis()) until else 0L
    }

    internal fun setAutoAllow(c: Context, until: Long) {
        c.getSharedPreferences("xc_remote", Context.MODE_PRIVATE)
            .edit().putLong("auto_allow_until", until).apply()
    }

    /**
     * Tell this TV to stop being helped: drops any 24-hour consent, ends the
     * session here and tells the panel.
     */
    fun stop(c: Context) {
        val app = c.applicationContext
        setAutoAllow(app, 0L)   // a stopped session does not carry a day of consent
        end()
        scope.launch { RemoteAgent.helpEnd(app) }
    }

    /** Apply the session state the panel just reported on a heartbeat. */
    fun onServer(c: Context, help: JSONObject?) {
        val s = help?.optString("state").orEmpty()
        serverLive = s == "live"
        // Once the server stops reporting live, a refusal no longer blocks asking next time.
        if (!serverLive) refusedLive = false
        // A session that has gone asks afresh next time round.
        if (s.isEmpty()) agreed = false
        // An unchanged state is skipped, but "waiting" with a new code, or "asking" not yet asked, is
        // still applied.
        if (s == state && (s != "waiting"
                           || help?.optString("code") == code) && (s != "asking" || asked)) return
        when (s) {
            "" -> end()
            "waiting" -> {
                state = "waiting"
                code = help?.optString("code").orEmpty()
                refreshBars()
            }
            "asking" -> {
                state = "asking"
                by = help?.optString("by").orEmpty()
                val allow = ServerAllowChoice(c)
                // A running 24-hour grant answers the question without asking.
                if (autoAllowUntil(c) > 0L) { if (!asked) { asked = true; allow() }; return }
                // With no front activity this returns before setting asked, so a later heartbeat
                // asks again.
                val a = RemoteAgent.top ?: return
                if (asked) return
                asked = true
                val no = ServerDenyChoice(c)
                RemoteUi.popup(a, "${Install.supportCap} wants to help you",
                    "If you allow it, support can see this app on your TV and press its remote buttons for you. You can stop it at any time.",
                    listOf(
                        "Allow" to allow,
                        "Allow for 24 hours" to ServerAutoAllow(c, allow),
                        "No, thanks" to no),
                    onDismiss = no, hint =
                    "\"Allow for 24 hours\": support can come back today without asking again.")
            }
            "live" -> {
                val who = help?.optString("by").orEmpty()
                // A live report without consent asks first, unless a 24-hour grant is running.
                if (needsYes && !agreed) {
                    if (autoAllowUntil(c) <= 0L) { askLive(c, who); return }
                    agreed = true
                }
                goLive(c, who)
            }
        }
    }

    internal fun goLive(c: Context, who: String) {
        state = "live"; asked = false; by = who
        refreshBars()
        startUpload(c.applicationContext)
    }

    private fun askLive(c: Context, who: String) {
        // It asks at most once per session, and not again after a refusal until the server drops
        // live.
        if (asked || refusedLive) return
        val a = RemoteAgent.top ?: return
        asked = true
        // Dismissing counts as refusing.
        val no = LiveAskNo(c)
        val yes = LiveAskYes(c, who)
        RemoteUi.popup(a, "${Install.supportCap} wants to help you",
            "If you allow it, support can see this app on your TV and press its remote buttons for you. You can stop it at any time.",
            listOf(
                "Allow" to yes,
                "No, thanks" to no),
            onDismiss = no)
    }

    /** End a helping session locally - one place, so the banner never lingers. */
    internal fun end() {
        // This is read before state is cleared, so the server is told only when a live session
        // actually ended.
        val was = state == "live"
        state = ""; code = ""; asked = false; agreed = false
        upload?.cancel(); upload = null
        closeLive()
        // The black count restarts, so the next session detects a dead copy afresh.
        HelpVideo.release(); blackCopies = 0
        videoWanted = false; videoBlack = false
        HelpSpeak.stop()
        refreshBars()
        if (was) RemoteAgent.helloSoon()
    }

    private var upload: Job? = null

    internal var live: WebSocket? = null
    internal var liveOpen = false
    internal var liveFails = 0
    private var liveRetryAt = 0L
    private var noteAt = 0L

    private var pageBmp: Bitmap? = null
    private var videoBmp: Bitmap? = null
    private var videoBlack = false   // this TV gives no usable copy of the picture
    @Volatile private var videoWanted = false   // staff want the picture on screen
    private var blackCopies = 0
    private var probeAt = 0L

    /** Draws a picture only under what is already on the canvas. */
    private val under = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
    }

    private val liveClient: OkHttpClient by lazy(LiveClientFactory)

    /** Opens the live socket, unless one is open or a retry is still pending. */
    internal fun openLive() {
        if (live != null || SystemClock.elapsedRealtime() < liveRetryAt) return
        val url = RemoteAgent.liveUrl() ?: return
        live = liveClient.newWebSocket(
            Request.Builder().url(url).header("User-Agent", "XCRemote").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Callbacks from a socket that has since been replaced or closed are ignored
                    // by the identity check.
                    main.post { if (live === webSocket) { liveOpen = true; liveFails = 0 } }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // A command from a closed or replaced socket, or one without consent, is dropped.
                    main.post { if (live === webSocket && allowed()) onLive(text) }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    main.post { lostLive(webSocket) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    main.post { lostLive(webSocket) }
                }
            })
    }

    /** The socket dropped: retry soon for the first failures, then rarely. */
    internal fun lostLive(ws: WebSocket) {
        // Only the current socket's loss counts, so a stale close cannot null out a newer socket.
        if (live !== ws) return
        live = null
        liveOpen = false
        liveFails++
        liveRetryAt = SystemClock.elapsedRealtime() + if (liveFails < 3) 2000L else 30000L
    }

    /**
     * This resets the retry count and the wait, so the next session connects at once.
     */
    private fun closeLive() {
        live?.let { runCatching { it.close(1000, null) } }
        live = null
        liveOpen = false
        liveFails = 0
        liveRetryAt = 0L
    }

    /** One command from the helper over the live socket. */
    internal fun onLive(text: String) {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        // A screen coordinate as a fraction of the screen, or null when out of range.
        fun unit(k: String): Float? = o.optDouble(k, -1.0).toFloat().takeIf { it in 0f..1f }
        when (o.optString("t")) {
            "bye", "poke" -> RemoteAgent.poke()
            "key" -> RemoteAgent.key(o.optString("key"), o.optBoolean("hold"))
            "tap" -> {
                val x = unit("x") ?: return
                val y = unit("y") ?: return
                runCatching {
                    LocalKeys.tap(RemoteAgent.top, x, y, o.optBoolean("hold")) { kick() }
                }
            }
            "text" -> RemoteAgent.typeText(o.optString("text"))
            "point" -> {
                val x = unit("x") ?: return
                val y = unit("y") ?: return
                runCatching { LocalKeys.point(RemoteAgent.top, x, y) }
                kick()
            }
            "swipe" -> {
                val x = unit("x") ?: return
                val y = unit("y") ?: return
                val x2 = unit("x2") ?: return
                val y2 = unit("y2") ?: return
                runCatching {
                    LocalKeys.swipe(RemoteAgent.top, x, y, x2, y2) { kick() }
                }
            }
            "video" -> {
                videoWanted = o.optBoolean("on")
                if (!videoWanted) HelpVideo.release()
                // Clearing this marks the session state as not yet pushed.
                sentState = ""
                kick()
            }
        }
    }

    /** Sends the screen over the live socket while the session is live. */
    private fun startUpload(c: Context) {
        // Only one upload loop runs at a time.
        if (upload?.isActive == true) return
        upload = scope.launch {
            while (state == "live") {
                openLive()
                val ws = live
                // Frames are sent only on an open socket and with consent. Otherwise the loop just
                // keeps waiting.
                if (ws != null && liveOpen && allowed()) {
                    val shot = appScreen(1280, true)
                    if (shot != null) {
                        // JPEG encoding runs on the shot thread to keep it off the main thread.
                        val bytes = withContext(shotThread) { jpegBytes(shot, 70) }
                        ws.send(bytes.toByteString())
                    }
                }
                kicked = false
                // A kick takes the next picture at once.
                var waited = 0
                // This waits up to 1 s in 50 ms steps, so a frame goes about once a second. A kick
                // or leaving "live" cuts the wait short.
                while (!kicked && waited < 1000 && state == "live") { delay(50); waited += 50 }
            }
        }
    }

    /** One frame as JPEG. */
    internal fun jpegBytes(src: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream(64 * 1024).run {
            src.compress(Bitmap.CompressFormat.JPEG, quality, this)
            toByteArray()
        }

    /** Runs one pixel copy and returns its result code (0 = success), or -2
     *  when it does not finish within 1.5 s. */
    private suspend fun copy(request: (PixelCopy.OnPixelCopyFinishedListener) -> Unit): Int =
        withTimeoutOrNull(1500) {
            // The listener is posted on the shots handler. If it never answers, the 1.5 s timeout
            // yields -2.
            copyPixels(request)
        } ?: -2

    /** How the video picture reaches the helper: drawn into the page, not at all, or copied direct. */
    fun videoMode(): String = when {
        HelpVideo.on -> "page"
        videoBlack -> "off"
        else -> "direct"
    }

    /** True when the sampled points are all black, i.e. the copy carried no picture. */
    private fun isBlack(b: Bitmap): Boolean {
        for (i in 1..3) for (j in 1..3)
            // Nine points are sampled at the quarter marks, and the alpha byte is masked off so
            // only colour counts. For 1280x720 they are x 320/640/960 by y 180/360/540.
            if ((b.getPixel(b.width * i / 4, b.height * j / 4) and 0xffffff) != 0) return false
        return true
    }

    /** A bitmap to copy into: the old one, cleared, when it still fits, else a new one. */
    private fun bitmap(w: Int, h: Int, old: Bitmap?): Bitmap =
        if (old != null && !old.isRecycled && old.width == w && old.height == h) {
            old.eraseColor(0)   // same buffer, ready for the next frame
            old
        } else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    /**
     * A copy of what the front window shows, at most [maxWidth] wide. With
     * [reuse] the bitmaps are kept between takes. Video planes missing from
     * the window copy are copied on their own and drawn under the page, and
     * other windows of this app are drawn on top, dimming what lies below.
     */
    internal suspend fun appScreen(maxWidth: Int, reuse: Boolean): Bitmap? {
        val a = RemoteAgent.top ?: return null
        val v = a.window?.decorView ?: return null
        if (v.width <= 0 || v.height <= 0) return null
        // The picture is never enlarged. A 1920x1080 window with maxWidth 1280 gives scale 0.667
        // and 1280x720.
        val scale = minOf(1f, maxWidth.toFloat() / v.width)
        val w = (v.width * scale).toInt().coerceAtLeast(1)
        val h = (v.height * scale).toInt().coerceAtLeast(1)
        // A reused bitmap is erased first, so no part of the last frame leaks into this one.
        val s = bitmap(w, h, if (reuse) pageBmp else null)
        if (reuse) pageBmp = s
        val own = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            copy(AppScreenCopy(a, s)) == 0
        } else false
        val note = StringBuilder("shot ")
        note.append(a.javaClass.simpleName)
        note.append(" page=")
        note.append(own)
        val canvas = Canvas(s)
        canvas.scale(scale, scale)
        // On Android O and later a failed window copy drops this frame (null), with no fallback to
        // drawing the views. Only older boxes fall through to the view drawing below.
        if (!own && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return null
        // No window copy on these boxes: the app draws its own screen.
        if (!own) runCatching { v.draw(canvas) }
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        // When staff want the picture but direct copies come out black, the video is drawn into
        // the page through HelpVideo instead.
        if (HelpVideo.on || videoBlack && videoWanted) {
            HelpVideo.tick(a)
            note.append(" video=in the page (staff asked)")
        } else if (videoBlack && SystemClock.elapsedRealtime() - probeAt < 15000L) {
            note.append(" video=not in the picture (this TV gives no copy)")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            probeAt = SystemClock.elapsedRealtime()
            for (plane in videoLayers(v)) {
                val vw = (plane.width * scale).toInt()
                val vh = (plane.height * scale).toInt()
                // Planes smaller than 16 px after scaling are skipped.
                if (vw < 16 || vh < 16) continue
                val pic = bitmap(vw, vh, if (reuse) videoBmp else null)
                if (reuse) videoBmp = pic
                val planeAt = IntArray(2).also { plane.getLocationOnScreen(it) }
                // Offsets are relative to the decor view and stay unscaled, because the canvas is
                // already scaled.
                val x = (planeAt[0] - at[0]).toFloat()
                val y = (planeAt[1] - at[1]).toFloat()
                val err = copy(SurfaceCopy(plane, pic))
                // Whether the page copy already holds a picture in the middle of the plane.
                val inPage = runCatching {
                    s.getPixel(((plane.width / 2f + x) * scale).toInt().coerceIn(0, w - 1),
                               ((plane.height / 2f + y) * scale).toInt().coerceIn(0, h - 1)) ushr 24
                }.getOrDefault(-1)
                note.append(" video=")
                note.append(plane.width)
                note.append('x')
                note.append(plane.height)
                note.append(" copy=")
                note.append(err)
                note.append(" pageAlpha=")
                note.append(inPage)
                note.append(" videoMid=")
                note.append(runCatching { Integer.toHexString(pic.getPixel(vw / 2, vh / 2)) }.getOrDefault("?"))
                if (err == 0) {
                    // The "under" paint uses DST_OVER, so the video goes only where the page copy
                    // is still transparent, such as the hole a SurfaceView leaves. Buttons and
                    // text already in the page stay on top.
                    canvas.drawBitmap(pic, null,
                        RectF(x, y, plane.width + x, plane.height + y), under)
                }
                // Three black copies in a row while the video plays: this TV gives no copy.
                if (err == 0 && HelpVideo.playing(a)) {
                    // Only copies taken while the video plays are counted, so a paused black frame
                    // is not taken for a dead copy. Any non-black copy resets the run to 0 and
                    // clears videoBlack.
                    blackCopies = if (isBlack(pic)) blackCopies + 1 else 0
                    if (blackCopies >= 3) {
                        videoBlack = true
                        note.append(" -> black")
                    } else if (blackCopies == 0) videoBlack = false
                }
                // Without reuse each video bitmap is freed here. The page bitmap is returned to
                // the caller.
                if (!reuse) pic.recycle()
            }
        }
        val now = SystemClock.elapsedRealtime()
        // The note is logged at most once every 5 s.
        if (now - noteAt > 5000L) {
            noteAt = now
            Log.i("XCRemote", note.toString())
        }
        // Other windows of this app (dialogs, menus) go on top of the page, dimming it.
        for (pop in windowRoots()) {
            // The front window itself is skipped, as is any hidden or empty window.
            if (pop === v || !pop.isShown ||
                pop.width <= 0 || pop.height <= 0) continue
            runCatching {
                val popAt = IntArray(2).also { pop.getLocationOnScreen(it) }
                // The dim covers everything drawn so far, so each further window darkens what lies
                // below it again.
                canvas.drawColor(0x66000000)
                canvas.save()
                canvas.translate(
                    (popAt[0] - at[0]).toFloat(),
                    (popAt[1] - at[1]).toFloat())
                pop.draw(canvas)
                canvas.restore()
            }
        }
        return s
    }

    /** The visible video planes in a view tree that hold a valid surface. */
    private fun videoLayers(v: View): List<SurfaceView> {
        val out = ArrayList<SurfaceView>()
        fun walk(c: View) {
            if (c.visibility != View.VISIBLE) return
            if (c is SurfaceView) {
                if (c.width > 0 && c.height > 0 && runCatching { c.holder.surface.isValid }
                        .getOrDefault(false)) out += c
            } else if (c is ViewGroup) for (i in 0 until c.childCount) walk(c.getChildAt(i))
        }
        walk(v)
        return out
    }

    /** The root views of every window in this process, read from WindowManagerGlobal. */
    private fun windowRoots(): List<View> = runCatching {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val inst = g.getMethod("getInstance").invoke(null)
        val f = g.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        ArrayList(f.get(inst) as List<View>)
    }.getOrDefault(emptyList())

    /** Put the connection banner on the given Activity. */
    fun attach(act: Activity) {
        main.post { RemoteUi.bar(act) }
    }

    /** Update the banner on whatever window is in front. */
    internal fun refreshBars() {
        main.post { RemoteAgent.top?.let { RemoteUi.bar(it) } }
    }

    /**
     * What to show above every screen while a session is open, or null when
     * there is nothing to say.
     */
    fun barText(): String? = when (state) {
        "waiting" -> "Your help code: $code  \u00b7  tell it to ${Install.support}${Install.contact.let { if (it.length in 1..48) ": $it" else "" }}  \u00b7  hold BACK to cancel"
        "live" -> "${Install.supportCap}${if (by.isNotBlank()) " ($by)" else ""} is helping you  \u00b7  hold BACK to stop"
        else -> null
    }
}
