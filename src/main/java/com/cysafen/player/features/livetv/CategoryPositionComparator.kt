package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.CategoryEntity

import kotlin.comparisons.compareValues

/** Orders categories by their provider display position. */
internal class CategoryPositionComparator : Comparator<CategoryEntity> {
    /**
     * Null positions, if any, sort before all others, as compareValues orders them.
     */
    override fun compare(a: CategoryEntity, b: CategoryEntity) = compareValues(a.position, b.position)
}
