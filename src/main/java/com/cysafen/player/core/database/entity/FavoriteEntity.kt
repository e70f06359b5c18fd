package com.cysafen.player.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A favourite item; [key] is "type:itemId".
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val key: String,
    val type: String,
    val itemId: String,
    val addedAt: Long,
    val position: Int,
)
