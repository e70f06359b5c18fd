package com.cysafen.player.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.cysafen.player.core.database.entity.EpgEntity

@Dao
abstract class EpgDao {
    /** Programmes airing at [now] on the given guide ids. */
    @Query("SELECT * FROM epg WHERE epgChannelId IN (:ids) AND startTimestamp <= :now AND stopTimestamp > :now ORDER BY startTimestamp")
    abstract suspend fun getNowByEpgChannelIds(ids: List<String>, now: Long): List<EpgEntity>

    @Query("SELECT * FROM epg WHERE epgChannelId = :id AND startTimestamp <= :now AND stopTimestamp > :now ORDER BY startTimestamp LIMIT 1")
    abstract suspend fun getNowByEpgChannelId(id: String, now: Long): EpgEntity?

    /** Programmes overlapping [from, to) on the given guide ids. */
    @Query("SELECT * FROM epg WHERE epgChannelId IN (:ids) AND stopTimestamp > :from AND startTimestamp < :to ORDER BY startTimestamp")
    abstract suspend fun getByEpgChannelIds(ids: List<String>, from: Long, to: Long): List<EpgEntity>

    /** [getNowByEpgChannelIds] in chunks, so long id lists stay under SQLite's parameter limit. */
    open suspend fun getNowByEpgChannelIdsChunked(ids: List<String>, now: Long): List<EpgEntity> =
        ids.chunked(CHUNK).flatMap { getNowByEpgChannelIds(it, now) }

    /** [getByEpgChannelIds] in chunks, so long id lists stay under SQLite's parameter limit. */
    open suspend fun getByEpgChannelIdsChunked(ids: List<String>, from: Long, to: Long): List<EpgEntity> =
        ids.chunked(CHUNK).flatMap { getByEpgChannelIds(it, from, to) }

    @Query("DELETE FROM epg WHERE streamId = :streamId")
    abstract suspend fun deleteByStream(streamId: Int)

    @Query("DELETE FROM epg WHERE epgChannelId = :epgChannelId AND startTimestamp >= :from AND startTimestamp <= :to")
    abstract suspend fun deleteByEpgChannelIdBetween(epgChannelId: String, from: Long, to: Long)

    @Insert
    abstract suspend fun insertAll(entities: List<EpgEntity>)

    /**
     * Replaces one stream's short EPG; guide rows of the same channel in the new rows' time span
     * are dropped too, so no programme is listed twice.
     */
    @Transaction
    open suspend fun replaceForStream(streamId: Int, entities: List<EpgEntity>) {
        deleteByStream(streamId)
        for ((id, rows) in entities.groupBy { it.epgChannelId }) {
            if (id.isEmpty()) continue
            deleteByEpgChannelIdBetween(id, rows.minOf { it.startTimestamp }, rows.maxOf { it.startTimestamp })
        }
        insertAll(entities)
    }

    /** Deletes programmes that ended before [before], except on channels with catch-up. */
    @Query(
        "DELETE FROM epg WHERE stopTimestamp < :before AND epgChannelId NOT IN " +
            "(SELECT epgChannelId FROM channels WHERE tvArchive = 1 AND epgChannelId IS NOT NULL)",
    )
    abstract suspend fun deleteEndedBefore(before: Long): Int
}

/** Ids per query in the chunked reads. */
private const val CHUNK = 400
