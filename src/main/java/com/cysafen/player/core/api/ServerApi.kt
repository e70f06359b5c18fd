package com.cysafen.player.core.api

import android.content.Context
import android.util.Base64
import com.cysafen.player.core.preferences.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Calls to the chosen server: the panel's player_api.php and the support_api.php add-on,
 * both with the stored login. Every call runs on Dispatchers.IO and throws on failure.
 */
class ServerApi(ctx: Context) {
    private val prefs = PreferenceManager(ctx)

    /** Server base URL without trailing slash. */
    private val base: String
        get() = PreferenceManager.SERVER_URL.orEmpty().ifBlank { prefs.server }.trim().trimEnd('/')

    /** Raw body of `player_api.php?username=&password=&action=&...`. */
    suspend fun player(action: String, vararg params: Pair<String, Any?>): String = withContext(Dispatchers.IO) {
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", prefs.username)
            .addQueryParameter("password", prefs.password)
            .addQueryParameter("action", action)
        for ((k, v) in params) if (v != null) url.addQueryParameter(k, v.toString())
        execute(Request.Builder().url(url.build()).build())
    }

    /** Form POST to support_api.php (action, username, password, then [params]); the JSON reply. */
    suspend fun support(action: String, vararg params: Pair<String, Any?>): JSONObject =
        support(action, params)

    /** [support] with the params passed as an array. */
    @JvmName("supportArray")
    suspend fun support(action: String, params: Array<out Pair<String, Any?>>): JSONObject = withContext(Dispatchers.IO) {
        val form = FormBody.Builder()
            .add("action", action)
            .add("username", prefs.username)
            .add("password", prefs.password)
        for ((k, v) in params) if (v != null) form.add(k, v.toString())
        JSONObject(execute(Request.Builder().url("$base/support_api.php").post(form.build()).build()))
    }

    /** One stream's whole guide, past (archive) programmes included (get_simple_data_table). */
    suspend fun fullGuide(streamId: Int): List<Programme> {
        val body = player("get_simple_data_table", "stream_id" to streamId)
        val listings = JSONObject(body).optJSONArray("epg_listings")
        return objects(listings).mapNotNull { o ->
            val start = o.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
            val end = o.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null
            Programme(decode(o.optString("title")), decode(o.optString("description")), start * 1000, end * 1000)
        }
    }

    /** URL of the panel's full XMLTV guide (xmltv.php) with the stored login. */
    internal fun xmltvUrl(): String =
        "$base/xmltv.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", prefs.username)
            .addQueryParameter("password", prefs.password)
            .build().toString()

    /** A programme of [fullGuide]; [start] and [end] are epoch milliseconds. */
    class Programme(val title: String, val description: String, val start: Long, val end: Long)

    private fun execute(req: Request): String =
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.string() ?: throw IOException("Empty reply")
        }

    companion object {
        internal val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /** The JSON objects of [a] (other entries skipped); empty for null. */
        fun objects(a: JSONArray?): List<JSONObject> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

        /** Decodes an XC base64 text field; text that is not base64 is returned as it is. */
        internal fun decode(s: String?): String {
            if (s.isNullOrEmpty() || s == "null") return ""
            return try {
                String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                s
            }
        }
    }
}
