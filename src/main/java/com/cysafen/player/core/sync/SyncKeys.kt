package com.cysafen.player.core.sync

/**
 * Sync-meta keys that are built or shared (the others are literals at their writers).
 */
object SyncKeys {
    /** Full XMLTV guide. */
    const val FULL_EPG = "full_epg"

    /** Short EPG of one stream. */
    fun epgKey(streamId: Int): String = "epg_$streamId"
}
