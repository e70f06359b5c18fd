/*
 * Fetches EPG rows from six hours before now to six hours after on the IO dispatcher. It then
 * picks each EPG channel's current and next programme and applies the result only if the list is
 * still the shown one.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveTvActivity.loadGuideFor(chans: List<ChannelEntity>) {
    val now = System.currentTimeMillis()
    val map = withContext(Dispatchers.IO) {
        val epgIds = chans.mapNotNull { it.epgChannelId?.takeIf(String::isNotBlank) }.distinct()
        if (epgIds.isEmpty()) emptyMap<String, LiveTvActivity.Now>()
        else {
            val all = db.epgDao().getByEpgChannelIdsChunked(epgIds, now - 6 * 3600_000L, now + 6 * 3600_000L)
            all.groupBy { it.epgChannelId ?: "" }.mapValues { (_, list) ->
                val sorted = list.sortedWith(compareBy(EpgEntity::startTimestamp))
                val cur = sorted.firstOrNull { (it.startTimestamp ?: 0) <= now && (it.stopTimestamp ?: 0) > now }
                // Next is the earliest programme starting at or after the current one's stop, or
                // at or after now if nothing is airing; for example, a current programme ending at
                // 21:00 makes next the first one starting at 21:00 or later.
                val nxt = sorted.firstOrNull { (it.startTimestamp ?: 0) >= (cur?.stopTimestamp ?: now) }
                LiveTvActivity.Now(cur, nxt)
            }
        }
    }
    if (chans !== channels) return   // category changed while fetching — discard
    guide = map
    seen.putAll(map)
    listAdapter.notifyItemRangeChanged(0, channels.size, "tick")   // refresh current/next in place
    heroCh?.let(::showHero)
}
