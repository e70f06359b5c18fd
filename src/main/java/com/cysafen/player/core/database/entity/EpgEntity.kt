package com.cysafen.player.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One programme. Timestamps are epoch milliseconds; rows from the full XMLTV guide have streamId 0.
 * The index names must stay equal to [com.cysafen.player.core.database.AppDatabase.EPG_INDEXES].
 */
@Entity(
    tableName = "epg",
    indices = [
        Index(value = ["epgChannelId", "startTimestamp"], name = "index_epg_epgChannelId_startTimestamp"),
        Index(value = ["streamId"], name = "index_epg_streamId"),
    ],
)
data class EpgEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val streamId: Int,
    val epgChannelId: String,
    val title: String?,
    val description: String?,
    val start: String?,
    val end: String?,
    val startTimestamp: Long,
    val stopTimestamp: Long,
)
