package com.cysafen.player.features.guide

/** True iff any of the channel's programmes found in the hour after [now] stops after [now]. */
internal suspend fun epgEndsAfter(a: TvGuideActivity, id: String, now: Long): Boolean =
    a.db.epgDao().getByEpgChannelIdsChunked(listOf(id), now, now + a.hour).any { (it.stopTimestamp ?: 0L) > now }
