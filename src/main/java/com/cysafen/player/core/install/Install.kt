package com.cysafen.player.core.install

import android.content.Context
import com.cysafen.player.BuildConfig
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.preferences.PreferenceManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The provider server this TV uses and the install's settings (name, logo, support, website,
 * tabs). Both are kept in the "xc_install" preferences; the settings come from the server's
 * support API (action "install").
 */
object Install {
    private const val PREFS = "xc_install"

    /** Base URL of the chosen server ("http://host:port"); "" when none is stored. */
    @Volatile var server: String = ""
        private set

    @Volatile private var config = JSONObject()

    /** The server without its scheme (host[:port]). */
    val serverName: String get() = server.substringAfter("://")

    val name: String get() = config.optString("name").ifBlank { "Example Brand" }
    /** Logo URL; "" shows the bundled wordmark. */
    val logo: String get() = config.optString("logo")
    /** Who looks after the subscriptions, in a sentence ("your provider"). */
    val support: String get() = config.optString("support").ifBlank { "your provider" }
    val supportCap: String get() = support.replaceFirstChar { it.uppercaseChar() }
    val contact: String get() = config.optString("contact")
    /** Billing is on when the build sells and the install does not turn it off. */
    val billing: Boolean get() = BuildConfig.BILLING && config.optBoolean("billing", true)
    val hasWebsite: Boolean get() = when (val w = config.opt("website")) {
        null -> true
        is Boolean -> w
        else -> w.toString().isNotBlank() && w.toString() != "false"
    }
    /** The page a phone opens to log this TV in (without scheme). */
    val tvPageName: String get() = config.optString("tv_page").ifBlank { site("tv").substringAfter("://") }

    /** URL of a website endpoint: the install's site, or else the server's /site. */
    fun site(path: String): String {
        val base = config.optString("site").trimEnd('/').ifBlank { "$server/site" }
        return "$base/$path"
    }

    /** A tab shows unless the install lists its tabs and this one is not among them. */
    fun hasTab(label: String): Boolean {
        val tabs = config.optJSONArray("tabs") ?: return true
        if (tabs.length() == 0) return true
        return (0 until tabs.length()).any { tabs.optString(it).equals(label, true) }
    }

    /** Server URLs to try for a typed address; empty when it is not an address. */
    fun candidates(typed: String): List<String> {
        val t = typed.trim().trimEnd('/')
        val scheme = Regex("^(https?)://", RegexOption.IGNORE_CASE).find(t)?.groupValues?.get(1)?.lowercase()
        val rest = t.substringAfter("://")
        if (!Regex("^[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$").matches(rest) || rest.length > 253) return emptyList()
        return if (scheme != null) listOf("$scheme://$rest") else listOf("http://$rest", "https://$rest")
    }

    /** Tries the candidates (blocking) and stores the first server that answers. */
    fun choose(ctx: Context, typed: String): Boolean {
        val client = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
        val found = candidates(typed).firstOrNull { url ->
            // Any HTTP reply counts: the panel answers player_api.php even without credentials.
            runCatching {
                client.newCall(Request.Builder().url("$url/player_api.php").build()).execute().close()
            }.isSuccess
        } ?: return false
        val changed = found != server
        server = found
        PreferenceManager.SERVER_URL = found
        val edit = prefs(ctx).edit().putString("server", found)
        // The settings belong to the old server; the new one's are fetched below.
        if (changed) { config = JSONObject(); edit.remove("config") }
        edit.apply()
        if (changed) runCatching { runBlocking { refresh(ctx) } }
        return true
    }

    /** Loads the stored server and settings. */
    fun init(ctx: Context) {
        val p = prefs(ctx)
        server = p.getString("server", "") ?: ""
        config = runCatching { JSONObject(p.getString("config", "") ?: "") }.getOrDefault(JSONObject())
        PreferenceManager.SERVER_URL = server
    }

    /** Fetches the install settings from the server and stores them; keeps the old ones on failure. */
    suspend fun refresh(ctx: Context) {
        if (server.isEmpty()) return
        val reply = runCatching { ServerApi(ctx).support("install") }.getOrNull() ?: return
        if (reply.has("error") || reply.optBoolean("ok", true) == false) return
        config = reply
        prefs(ctx).edit().putString("config", reply.toString()).apply()
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
