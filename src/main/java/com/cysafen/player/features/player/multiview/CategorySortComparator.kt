/*
 * Orders categories by ascending position; compareValues returns zero for equal positions, leaving
 * ties unordered.
 */
package com.cysafen.player.features.player.multiview

import com.cysafen.player.core.database.entity.CategoryEntity

class CategorySortComparator : Comparator<CategoryEntity> {
    override fun compare(a: CategoryEntity, b: CategoryEntity): Int {
        return compareValues(a.position, b.position)
    }
}
