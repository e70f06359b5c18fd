/*
 * Declares the Room database over the channel, category, programme, favourite and sync-time
 * tables, with one DAO per table. Schema version 1 is not exported. DatabaseProvider builds it
 * with destructive fallback, so a version change drops the stored rows instead of migrating them.
 */
package com.cysafen.player.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.cysafen.player.core.database.dao.CategoryDao
import com.cysafen.player.core.database.dao.ChannelDao
import com.cysafen.player.core.database.dao.EpgDao
import com.cysafen.player.core.database.dao.FavoritesDao
import com.cysafen.player.core.database.dao.SyncMetaDao
import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.database.entity.FavoriteEntity
import com.cysafen.player.core.database.entity.SyncMetaEntity

@Database(
    entities = [ChannelEntity::class, CategoryEntity::class, EpgEntity::class, FavoriteEntity::class, SyncMetaEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun categoryDao(): CategoryDao
    abstract fun epgDao(): EpgDao
    abstract fun favoritesDao(): FavoritesDao
    abstract fun syncMetaDao(): SyncMetaDao

    /**
     * The strings are backquoted SQL column lists that must match the Index entries in EpgEntity.
     * Renaming an index on one side without the other leaves the two out of step.
     */
    companion object {
        /** The epg table's Room @Index names and their column lists (see EpgEntity). */
        val EPG_INDEXES: List<Pair<String, String>> = listOf(
            "index_epg_epgChannelId_startTimestamp" to "`epgChannelId`, `startTimestamp`",
            "index_epg_streamId" to "`streamId`",
        )
    }
}
