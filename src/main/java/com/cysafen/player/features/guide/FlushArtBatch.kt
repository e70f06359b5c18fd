package com.cysafen.player.features.guide

import com.cysafen.player.core.api.ServerApi

/** Fetch one batch of poster art from the server's ART lookup, memoise each title's
 *  result (or a "no poster") and hand found posters to the waiting callbacks.
 *  A failed or limited call memoises nothing and just drops the waiters. */
internal suspend fun flushArtBatch(a: TvGuideActivity, batch: List<String>) {
    val response = runCatching {
        ServerApi(a).support("art", "titles" to batch.joinToString("\n"))
    }.getOrNull()
    val poster = response?.optJSONObject("art")
    // A limited reply is handled like a failure: nothing is memoised, so those titles can be asked
    // again.
    if (response != null && poster != null && !response.optBoolean("limited")) {
        for (title in batch) {
            val found = poster.optJSONObject(title)           // null = no poster found
            a.artDone[title] = found                         // memoise even a miss
            val waiting = a.artWait.remove(title).orEmpty()
            if (found != null) waiting.forEach { it(found) }
        }
    } else {
        for (title in batch) a.artWait.remove(title)
    }
    // Cleared on every path so a later flush can start; titles queued meanwhile get another flush
    // 50 ms later.
    a.artFlushing = false
    if (a.artQueue.isNotEmpty()) a.handler.postDelayed(a.artFlush, 50)
}
