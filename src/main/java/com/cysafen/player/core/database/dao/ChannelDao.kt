/*
 * Stores and reads live channels keyed by streamId. upsertAll replaces a channel that has the same
 * id, and clearAll followed by upsertAll rebuilds the whole list.
 */
package com.cysafen.player.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cysafen.player.core.database.entity.ChannelEntity

@Dao
interface ChannelDao {
    /**
     * SQLite sorts a NULL num before any number, so unnumbered channels come first, ordered by
     * name.
     */
    @Query("SELECT * FROM channels ORDER BY num, name")
    suspend fun getAll(): List<ChannelEntity>

    @Query("SELECT * FROM channels WHERE categoryId = :categoryId ORDER BY num, name")
    suspend fun getByCategory(categoryId: String): List<ChannelEntity>

    /**
     * The query has no ORDER BY, so rows come back in table order and not in the order of the ids.
     */
    @Query("SELECT * FROM channels WHERE streamId IN (:ids)")
    suspend fun getByStreamIds(ids: List<Int>): List<ChannelEntity>

    @Query("SELECT COUNT(*) FROM channels")
    suspend fun countAll(): Int

    /** Guide ids of the channels with catch-up (tv_archive = 1). */
    @Query("SELECT DISTINCT epgChannelId FROM channels WHERE tvArchive = 1 AND epgChannelId IS NOT NULL AND epgChannelId != ''")
    suspend fun getArchiveEpgChannelIds(): List<String>

    @Query("DELETE FROM channels")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(channels: List<ChannelEntity>)
}
