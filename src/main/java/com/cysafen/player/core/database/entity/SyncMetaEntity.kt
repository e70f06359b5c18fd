package com.cysafen.player.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When the sync named [key] last completed (epoch ms).
 */
@Entity(tableName = "sync_meta")
data class SyncMetaEntity(
    @PrimaryKey val key: String,
    val time: Long,
)
