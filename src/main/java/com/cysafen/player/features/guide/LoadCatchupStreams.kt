package com.cysafen.player.features.guide

import com.cysafen.player.core.api.ServerApi

/** Fetch the set of stream ids that offer catchup; null when the call fails
 *  or returns no stream list. */
internal suspend fun loadCatchupStreams(a: TvGuideActivity) {
    // Any thrown error or missing list leaves catchupStreams null, not an empty set.
    a.catchupStreams = runCatching<Set<Int>?> {
        val ids = ServerApi(a).support("catchup").optJSONArray("streams") ?: return@runCatching null
        buildSet { for (i in 0 until ids.length()) add(ids.optInt(i)) }
    }.getOrNull()
}
