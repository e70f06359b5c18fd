package com.cysafen.player.features.login.activity

import com.cysafen.player.core.preferences.PreferenceManager

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

// Unauthenticated portal call; null if the request or the parsing of its answer fails.
internal suspend fun LoginActivity.publicCall(action: String, vararg fields: Pair<String, String>): JSONObject? =
    runCatching {
        val form = FormBody.Builder().add("action", action)
        // Fields follow "action" in argument order. FormBody appends, so a duplicate key is sent
        // twice rather than overwritten.
        for ((k, v) in fields) form.add(k, v)
        http.newCall(Request.Builder()
            .url(PreferenceManager.SERVER_URL + "/support_api.php")
            .post(form.build()).build()
        ).execute().use { JSONObject(it.body?.string().orEmpty()) }
    }.getOrNull()
