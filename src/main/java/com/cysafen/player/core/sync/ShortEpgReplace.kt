/*
 * Replaces the stored EPG entries of one stream, then records that stream's sync time under its
 * per-stream key.
 */
package com.cysafen.player.core.sync

import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.database.entity.SyncMetaEntity

internal suspend fun SyncManager.replaceShortEpg(streamId: Int, entities: List<EpgEntity>) {
    db.epgDao().replaceForStream(streamId, entities)
    db.syncMetaDao().upsert(SyncMetaEntity(SyncKeys.epgKey(streamId), System.currentTimeMillis()))
}
