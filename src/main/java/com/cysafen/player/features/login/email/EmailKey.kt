package com.cysafen.player.features.login.email

import android.content.Context
import com.cysafen.player.core.install.Install
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** On-device record of the Email sign-in key, tied to the email and line it was issued for.
 *  Switching to a different line revokes it. */
object EmailKey {
    private fun prefs(c: Context) = c.getSharedPreferences("xc_account", Context.MODE_PRIVATE)

    /** Called after a successful login. Clears a stale key if a different line logged in
     *  from this device. */
    fun signedIn(c: Context, username: String) {
        val sp = prefs(c)
        val saved = sp.getString("line", "")
        // Line names compare ignoring case. A key with no saved line also counts as a different
        // line and is dropped.
        if (!sp.getString("app_token", "").isNullOrBlank() && !saved.equals(username, true)) {
            sp.edit().remove("app_token").apply()   // different line → revoke the old key
        }
    }

    /** The saved email, if a key is on file. */
    fun saved(c: Context): String {
        val sp = prefs(c)
        if (sp.getString("app_token", "").isNullOrBlank()) return ""
        return sp.getString("email", "") ?: ""
    }

    /** Forget the key — clears local storage and tells the server to remove it. */
    fun forget(c: Context) {
        val sp = prefs(c)
        val key = sp.getString("app_token", "") ?: ""
        // Local state is cleared first, so the key is gone on this device even if the server call
        // below fails. runCatching swallows those failures.
        sp.edit().remove("app_token").remove("email").remove("line").apply()
        if (key.isBlank()) return
        // execute() blocks, so the request runs on its own thread rather than the caller's.
        Thread {
            runCatching {
                val body = JSONObject().put("token", key).toString()
                    .toRequestBody("application/json".toMediaType())
                val cli = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS).build()
                cli.newCall(Request.Builder().url(Install.site("forget")).post(body).build())
                    .execute().close()
            }
        }.start()
    }
}
