package com.cysafen.player.features.catchup

import com.cysafen.player.core.api.ServerApi

/** Reads the cached guides: the cache time paired with the programmes per stream id. */
internal suspend fun readCached(activity: CatchupActivity): Pair<Long, Map<Int, List<ServerApi.Programme>>>? =
    activity.readCache()
