/*
 * Removes every LIVE category, writes the given list, then stamps live_categories in sync metadata
 * with the current time.
 */
package com.cysafen.player.core.sync

import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.SyncMetaEntity

internal suspend fun SyncManager.replaceLiveCategories(entities: List<CategoryEntity>) {
    // Clearing first means categories missing from entities do not survive.
    db.categoryDao().clearByType("LIVE")
    db.categoryDao().upsertAll(entities)
    db.syncMetaDao().upsert(SyncMetaEntity("live_categories", System.currentTimeMillis()))
}
