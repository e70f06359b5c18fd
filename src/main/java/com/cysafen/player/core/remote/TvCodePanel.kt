package com.cysafen.player.core.remote

import android.os.Build
import com.cysafen.player.core.install.Install
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Phone login: asks the website for a pairing code and the page URL the phone opens
 * ([Install.site] "pair"), then checks ("pair-check") until the phone has finished and hands the
 * line's username and password to [onLogin] on the main thread. A code the website no longer knows
 * is replaced by a new one; [onCode] hears every new code.
 */
class TvCodePanel(private val scope: CoroutineScope, private val onLogin: (String, String) -> Unit) {
    @Volatile var code: String = ""
        private set
    @Volatile var url: String = ""
        private set
    /** Called with each new code and URL; may run off the main thread. Null stops the checks. */
    @Volatile var onCode: ((code: String, url: String) -> Unit)? = null

    private var job: Job? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Starts asking and checking; it stops when [onCode] is cleared, on [stop] or on login. */
    fun start() {
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            while (isActive && onCode != null) {
                if (code.isEmpty()) {
                    val r = post("pair", JSONObject().put("device", Build.MODEL ?: ""))
                    val c = r?.optString("code").orEmpty()
                    if (c.isNotEmpty()) {
                        code = c; url = r?.optString("url").orEmpty()
                        onCode?.invoke(code, url)
                    }
                } else {
                    val r = post("pair-check", JSONObject().put("code", code))
                    if (r?.optBoolean("ok") == true) {
                        val u = r.optString("username"); val p = r.optString("password")
                        withContext(Dispatchers.Main) { onLogin(u, p) }
                        return@launch
                    }
                    // Unknown or expired code: ask for a fresh one on the next round.
                    if (r != null && r.optString("error").isNotEmpty()) code = ""
                }
                delay(if (code.isEmpty()) 5_000 else 3_000)
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    private fun post(path: String, body: JSONObject): JSONObject? = runCatching {
        http.newCall(Request.Builder().url(Install.site(path))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body?.string().orEmpty()) }
    }.getOrNull()
}
