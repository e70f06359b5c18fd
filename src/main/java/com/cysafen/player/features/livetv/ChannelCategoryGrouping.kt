/*
 * Groups channels by their nullable category id, so uncategorised channels share one null key.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

internal class ChannelCategoryGrouping(
    private val source: Iterable<ChannelEntity>,
) : Grouping<ChannelEntity, Any?> {
    override fun sourceIterator(): Iterator<ChannelEntity> = source.iterator()

    override fun keyOf(element: ChannelEntity): Any? = element.categoryId
}
