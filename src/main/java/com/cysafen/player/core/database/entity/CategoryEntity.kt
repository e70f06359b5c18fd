package com.cysafen.player.core.database.entity

import androidx.room.Entity

/**
 * A category of the given type ("LIVE"), in the provider's order ([position]).
 */
@Entity(tableName = "categories", primaryKeys = ["type", "categoryId"])
data class CategoryEntity(
    val categoryId: String,
    val name: String,
    val type: String,
    val position: Int,
)
