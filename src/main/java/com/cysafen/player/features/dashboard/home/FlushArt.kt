package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.api.ServerApi

internal suspend fun HomeScreen.flushArt(batch: List<String>) {
    val resp = runCatching { ServerApi(act).support("art", arrayOf("titles" to batch.joinToString("\n"))) }.getOrNull()
    val art = resp?.optJSONObject("art")
    // No answer or rate-limited: drop the waiting callbacks, cache nothing,
    // and retry the rest of the queue later (20 s when limited).
    if (resp == null || art == null || resp.optBoolean("limited")) {
        for (t in batch) artWait.remove(t)
        // Cleared before rescheduling so the next posted flush can start a new batch.
        artFlushing = false
        if (artQueue.isNotEmpty()) handler.postDelayed(artFlush, if (resp != null && resp.optBoolean("limited")) 20_000L else 50L)
        return
    }
    // Titles missing from the answer are stored as null in artDone: they count as done, and their
    // callbacks are dropped without being called.
    for (t in batch) { val a = art.optJSONObject(t); artDone[t] = a; for (cb in artWait.remove(t).orEmpty()) if (a != null) cb(t, a) }
    artFlushing = false
    if (artQueue.isNotEmpty()) handler.postDelayed(artFlush, 50)   // next chunk, back-to-back
}
