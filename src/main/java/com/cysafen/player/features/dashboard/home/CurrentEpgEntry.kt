/*
 * Fetches the EPG entry airing at time t; any failure yields null.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.EpgEntity

internal suspend fun HomeScreen.currentEpgEntry(epg: String, t: Long): EpgEntity? =
    runCatching { db.epgDao().getNowByEpgChannelId(epg, t) }.getOrNull()
