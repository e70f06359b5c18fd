/*
 * Keeps favourites per type in the user's order: by position, then by addedAt for equal positions.
 * maxPosition gives the last slot to append after, or null when the type has none. setPosition
 * moves one item.
 */
package com.cysafen.player.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cysafen.player.core.database.entity.FavoriteEntity

@Dao
interface FavoritesDao {
    @Query("SELECT * FROM favorites WHERE type = :type ORDER BY position, addedAt")
    suspend fun getByType(type: String): List<FavoriteEntity>

    /**
     * Removes the favourites of every type.
     */
    @Query("DELETE FROM favorites")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(favorite: FavoriteEntity)

    @Query("SELECT MAX(position) FROM favorites WHERE type = :type")
    suspend fun maxPosition(type: String): Int?

    @Query("DELETE FROM favorites WHERE `key` = :key")
    suspend fun deleteByKey(key: String)

    @Query("UPDATE favorites SET position = :position WHERE `key` = :key")
    suspend fun setPosition(key: String, position: Int)
}
