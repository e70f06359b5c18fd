/*
 * Counts stored favorites of type LIVE_CHANNEL, returning null instead of throwing when the
 * database lookup fails.
 */
package com.cysafen.player.core.remote

import com.cysafen.player.core.database.DatabaseProvider

suspend fun favoriteLiveCount(): Int? = runCatching {
    DatabaseProvider.get(RemoteAgent.app).favoritesDao()
        .getByType("LIVE_CHANNEL").size
}.getOrNull()
