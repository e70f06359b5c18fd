/*
 * Fetches a server text path, asking only for content newer than the stored Last-Modified value.
 */
package com.cysafen.player.core.remote

import com.cysafen.player.core.preferences.PreferenceManager
import okhttp3.Request

/** Conditional GET of the path; returns "" on 304, 404 or failure. */
suspend fun RemoteAgent.readText(path: String): String {
    val req = Request.Builder()
        .url(PreferenceManager.SERVER_URL + path)
        .header("User-Agent", "XCRemote")
    // No condition is sent on the first call, or after a success without a Last-Modified header.
    lastModified?.let { req.header("If-Modified-Since", it) }
    return runCatching {
        client.newCall(req.build()).execute().use { resp ->
            when {
                resp.code == 304 -> ""
                resp.code == 404 -> {
                    // The file no longer exists: stop reading it.
                    file = null
                    ""
                }
                resp.isSuccessful -> {
                    // Updated only on success, and set to null when the header is absent.
                    lastModified = resp.header("Last-Modified")
                    resp.body?.string().orEmpty()
                }
                else -> ""
            }
        }
    }.getOrDefault("")
}
