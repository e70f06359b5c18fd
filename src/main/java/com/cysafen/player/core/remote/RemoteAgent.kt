package com.cysafen.player.core.remote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.widget.Toast
import com.cysafen.player.PlayerApp
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.discover.ChannelLauncher
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The TV's side of remote support. A heartbeat (support action `rm_hello`) reports the help
 * state and consent and brings back the session, the live-socket address and the command file,
 * which is polled cheaply (If-Modified-Since) for commands and messages from staff. Every minute
 * while idle, every few seconds while help is open, and every 10 minutes when the server has no
 * remote support.
 */
object RemoteAgent {

    private const val IDLE = 60_000L
    private const val BUSY = 4_000L
    private const val QUIET = 10 * 60_000L

    lateinit var app: Context

    /** The activity in front, or null. */
    val top: Activity? get() = PlayerApp.currentActivity

    /** Main-thread scope: results touch the screens. Network work switches to IO itself. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Server path of the command file, e.g. "/remote/c/<token>.json"; null when there is none. */
    var file: String? = null
    var lastModified: String? = null

    private var liveAddress: String? = null
    private var token = ""
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null

    /** The server has no remote-support actions. */
    private class NoRemote : IOException("unknown_action")

    fun init(app: Application) {
        // A new Application (as under tests, whose main looper drops the old loop's timers) gets a
        // fresh loop.
        this.app = app
        loop?.cancel()
        loop = scope.launch {
            // The first beat waits for the app to settle.
            delay(5_000L)
            while (isActive) {
                val next = try { hello() } catch (e: NoRemote) { QUIET } catch (e: Exception) { IDLE }
                withTimeoutOrNull(next) { wake.receive() }
            }
        }
    }

    /** Runs the heartbeat soon. */
    fun helloSoon() {
        wake.trySend(Unit)
    }

    /** Reads the command file again right now (and beats soon). */
    fun poke() {
        scope.launch { readCommandsNow() }
        helloSoon()
    }

    /** One heartbeat; returns the wait until the next one. */
    private suspend fun hello(): Long {
        if (PreferenceManager.SERVER_URL.isBlank() || !PreferenceManager(app).isLoggedIn()) return IDLE
        val state = HelpSession.state
        val r = call("rm_hello",
            "device_id" to deviceId(app),
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
            "state" to state,
            "consent" to when {
                HelpSession.agreed -> "yes"
                HelpSession.refusedLive -> "no"
                else -> ""
            },
            "auto_until" to HelpSession.autoAllowUntil(app).toString(),
            "video" to HelpSession.videoMode(),
            "fav_live" to (favoriteLiveCount()?.toString() ?: ""))
        HelpSession.sentState = state
        token = r.optString("tk")
        file = r.optString("file").ifBlank { null }
        liveAddress = r.optString("live").ifBlank { null }
        HelpSession.onServer(app, r.optJSONObject("help"))
        readCommandsNow()
        return if (HelpSession.state.isNotEmpty() || HelpSession.serverLive) BUSY else IDLE
    }

    /**
     * A support API call with the login and [params]; throws when it fails or the server
     * refuses it.
     */
    suspend fun call(action: String, vararg params: Pair<String, String>): JSONObject {
        val r = ServerApi(app).support(action, params)
        if (!r.optBoolean("ok", true)) {
            val err = r.optString("error")
            throw if (err == "unknown_action") NoRemote() else IOException(err.ifBlank { "refused" })
        }
        return r
    }

    /** This TV's id for support: made once and kept. */
    fun deviceId(c: Context): String {
        val p = c.applicationContext.getSharedPreferences("xc_remote", Context.MODE_PRIVATE)
        return p.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("device_id", it).apply()
        }
    }

    /** Asks the server for a help code (state "waiting" follows). */
    fun helpStart(act: Activity) {
        val c = act.applicationContext
        scope.launch {
            try {
                val r = call("rm_help", "device_id" to deviceId(c), "op" to "start")
                HelpSession.onServer(c, r.optJSONObject("help"))
            } catch (e: Exception) {
                top?.let { Toast.makeText(it, "Remote help is not available right now", Toast.LENGTH_LONG).show() }
            }
            helloSoon()
        }
    }

    /** Tells the server the session ended; a failure is left to the next heartbeat. */
    suspend fun helpEnd(c: Context) {
        runCatching { call("rm_help", "device_id" to deviceId(c), "op" to "end") }
    }

    /** The live socket's address while a session is open. */
    fun liveUrl(): String? = liveAddress?.takeIf { HelpSession.state == "live" }

    private val KEYS = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "enter" to KeyEvent.KEYCODE_DPAD_CENTER,
        "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "ch_up" to KeyEvent.KEYCODE_CHANNEL_UP,
        "ch_down" to KeyEvent.KEYCODE_CHANNEL_DOWN, "del" to KeyEvent.KEYCODE_DEL,
    )

    /** A key from staff ("up", "ok", "back", a digit or a KEYCODE_ name), only with consent. */
    fun key(name: String, hold: Boolean) {
        if (!HelpSession.allowed()) return
        val n = name.trim().lowercase()
        val code = KEYS[n] ?: KeyEvent.keyCodeFromString(
            if (n.startsWith("keycode_")) n.uppercase() else "KEYCODE_" + n.uppercase())
        if (code == KeyEvent.KEYCODE_UNKNOWN) return
        if (hold) LocalKeys.hold(top, code) { HelpSession.kick() }
        else { LocalKeys.press(top, code); HelpSession.kick() }
    }

    /** Text typed by staff into the focused field, only with consent. */
    fun typeText(text: String) {
        if (!HelpSession.allowed() || text.isEmpty()) return
        LocalKeys.type(top, text)
        HelpSession.kick()
    }

    /**
     * Reads the command file at [path] and runs what is new in it: `help` (the session) and
     * `cmds` [{id, t, ...}] with t = key, text, say, play, net, sync or msg.
     */
    suspend fun read(path: String) {
        val text = withContext(Dispatchers.IO) { readText(path) }
        if (text.isBlank()) return
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (o.has("help")) HelpSession.onServer(app, o.optJSONObject("help"))
        val p = app.getSharedPreferences("xc_remote", Context.MODE_PRIVATE)
        var last = p.getLong("last_cmd", 0L)
        for (cmd in ServerApi.objects(o.optJSONArray("cmds"))) {
            val id = cmd.optLong("id")
            if (id <= last) continue
            last = id
            p.edit().putLong("last_cmd", last).apply()
            runCatching { run(cmd) }
        }
    }

    private suspend fun run(cmd: JSONObject) {
        val id = cmd.optLong("id").toString()
        when (cmd.optString("t")) {
            "key" -> key(cmd.optString("key"), cmd.optBoolean("hold"))
            "text" -> typeText(cmd.optString("text"))
            "say" -> HelpSpeak.say(app, cmd.optString("text"))
            "msg" -> top?.let { RemoteUi.message(it, cmd.optString("text"), replyToSupport) }
            "play" -> if (HelpSession.allowed()) {
                val ch = channelById(cmd.optInt("stream_id"))
                val a = top
                if (ch != null && a != null) ChannelLauncher.playInCategory(a, ch, listOf(ch))
            }
            "net" -> {
                val playing = HelpVideo.playing(top)
                val res = withContext(Dispatchers.IO) { netTest(PreferenceManager.SERVER_URL, token, playing) }
                call("rm_result", "device_id" to deviceId(app), "id" to id, "text" to res)
            }
            "sync" -> {
                val user = PreferenceManager(app).getUsername().orEmpty()
                val ok = syncRemoteState(DatabaseProvider.get(app), user).getOrDefault(false)
                call("rm_result", "device_id" to deviceId(app), "id" to id, "text" to if (ok) "synced" else "sync failed")
            }
        }
    }
}
