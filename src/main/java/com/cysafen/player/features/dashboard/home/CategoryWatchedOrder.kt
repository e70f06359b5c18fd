package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.CategoryEntity

/** Orders categories by how often the viewer watches them — most-watched group first. */
internal class CategoryWatchedOrder(private val watched: Map<String?, Int>) : Comparator<CategoryEntity> {
    /**
     * b before a gives descending counts; missing counts are null, lowest, so unwatched categories
     * sort last.
     */
    override fun compare(a: CategoryEntity, b: CategoryEntity): Int =
        compareValues(watched[b.categoryId], watched[a.categoryId])
}
