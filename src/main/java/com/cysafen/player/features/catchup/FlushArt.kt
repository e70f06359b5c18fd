package com.cysafen.player.features.catchup

import com.cysafen.player.core.api.ServerApi
import org.json.JSONObject

/** Run one coalesced fetch; on result (or failure) deliver to waiters and chain the next batch. */
internal suspend fun flushArt(batch: List<String>, activity: CatchupActivity) {
    // Any Throwable, cancellation included, yields a null result and takes the cache-nothing
    // branch.
    val res = try {
        Result.success(ServerApi(activity).support("art", "titles" to batch.joinToString("\n")))
    } catch (e: Throwable) {
        Result.failure<JSONObject>(e)
    }.getOrNull()
    val arts = res?.optJSONObject("art")
    // Cache only a complete answer; a limited reply or a missing `art` object caches nothing and
    // just drops the waiters.
    if (res != null && arts != null && !res.optBoolean("limited")) {
        for (t in batch) {
            val v = arts.optJSONObject(t)
            activity.artDone.put(t, v) // null = no backdrop; negative answers are cached
            val cbs = activity.artWait.remove(t) ?: emptyList()
            // Waiters for a title with no backdrop are removed without being called.
            if (v != null) for (cb in cbs) cb(v)
        }
    } else {
        for (t in batch) activity.artWait.remove(t) // cache nothing
    }
    // Cleared whether the fetch succeeded or not. Example: a limited reply delays the next batch
    // 20 s, otherwise 50 ms.
    activity.artFlushing = false
    // Back off longer when the reply was limited.
    if (activity.artQueue.isNotEmpty()) activity.handler.postDelayed(
        activity.artFlush,
        if (res?.optBoolean("limited") == true) 20000L else 50L,
    )
}
