package com.cysafen.player.features.catchup

import com.cysafen.player.core.database.entity.ChannelEntity

/**
 * Fetches the guides for the flagged channels.
 */
suspend fun loadFlagged(activity: CatchupActivity, flagged: List<ChannelEntity>) {
    // Suspends until activity.fetch returns; the flagged list is passed unchanged.
    activity.fetch(flagged)
}
