package com.cysafen.player.features.catchup

import com.cysafen.player.core.api.ServerApi

/** Writes the fetched guides to the cache and returns the outcome. */
internal suspend fun writeCacheResult(
    activity: CatchupActivity,
    data: Map<Int, List<ServerApi.Programme>>,
): Result<Unit> = activity.writeCache(data)
