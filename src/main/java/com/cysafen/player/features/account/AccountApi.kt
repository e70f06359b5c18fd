/*
 * Sends one account request: on the IO dispatcher it builds a JSON body from a saved token, the
 * stored username and password and any caller pairs, posts it to the site path for the given
 * action, and parses the reply as a JSONObject.
 */
package com.cysafen.player.features.account

import androidx.appcompat.app.AppCompatActivity
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Posts account requests with the stored credentials; returns null when billing is off or the request fails. */
class AccountApi(private val act: AppCompatActivity) {
    private val prefs = PreferenceManager(act)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun call(what: String, vararg kv: Pair<String, Any?>): JSONObject? = withContext(Dispatchers.IO) {
        if (!Install.billing) return@withContext null
        val body = JSONObject()
        // A missing token reads as an empty string, so the token key is sent only when a non-blank
        // value was saved.
        val token = act.getSharedPreferences("xc_account", 0).getString("app_token", "") ?: ""
        if (token.isNotBlank()) body.put("token", token)
        body.put("username", prefs.username).put("password", prefs.password)
        // Caller pairs are applied last, so one keyed token, username or password overrides the
        // stored value; under org.json a null value removes the key.
        kv.forEach { body.put(it.first, it.second) }
        // Any network error, or a reply that is not JSON object text, becomes null instead of
        // throwing.
        runCatching {
            client.newCall(Request.Builder().url(Install.site(what))
                .post(body.toString().toRequestBody("application/json".toMediaType())).build())
                .execute().use { it.body?.string()?.let(::JSONObject) }
        }.getOrNull()
    }
}
