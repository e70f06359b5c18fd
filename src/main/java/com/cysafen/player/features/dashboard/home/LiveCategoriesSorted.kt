package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.CategoryEntity

/**
 * sortedBy is stable, so equal positions keep the DAO's returned order.
 */
internal suspend fun HomeScreen.liveCategoriesSorted(): List<CategoryEntity> {
    // Live categories in the provider's order (position ascending).
    return db.categoryDao().getByType("LIVE").sortedBy { it.position }
}
