package com.cysafen.player.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cysafen.player.core.database.entity.SyncMetaEntity

@Dao
interface SyncMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(meta: SyncMetaEntity)

    /** When the sync named [key] last completed, or null if never. */
    @Query("SELECT time FROM sync_meta WHERE `key` = :key")
    suspend fun getTime(key: String): Long?
}
