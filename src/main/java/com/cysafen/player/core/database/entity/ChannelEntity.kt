package com.cysafen.player.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One live channel from get_live_streams; tvArchive = 1 marks a channel with catch-up.
 */
@Entity(tableName = "channels", indices = [Index(value = ["categoryId"])])
data class ChannelEntity(
    @PrimaryKey val streamId: Int,
    val num: Int?,
    val name: String?,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int = 0,
)
