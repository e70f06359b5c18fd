package com.cysafen.player.features.login.activity

import com.cysafen.player.core.install.Install

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Asks the portal for the current trial offer. Best-effort: null if the request
// or the parsing of its answer fails.
internal suspend fun LoginActivity.fetchTrialOffer(): JSONObject? = runCatching {
    val body = "{}".toRequestBody("application/json".toMediaType())
    // execute() blocks the calling thread. A missing body becomes an empty string, which
    // JSONObject rejects, so the result is null.
    http.newCall(
        Request.Builder().url(Install.site("offer")).post(body).build()
    ).execute().use { JSONObject(it.body?.string().orEmpty()) }
}.getOrNull()
