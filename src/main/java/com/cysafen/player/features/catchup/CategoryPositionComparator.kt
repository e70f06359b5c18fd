/*
 * Orders category entities by ascending position using compareValues, which places any null
 * position first.
 */
package com.cysafen.player.features.catchup

import com.cysafen.player.core.database.entity.CategoryEntity

internal class CategoryPositionComparator : Comparator<CategoryEntity> {
    override fun compare(a: CategoryEntity, b: CategoryEntity): Int =
        compareValues(a.position, b.position)
}
