/*
 * Keys channels by categoryId for Grouping operations such as eachCount or fold; each run iterates
 * source afresh, and null categoryIds share one key.
 */
package com.cysafen.player.features.player.multiview

import com.cysafen.player.core.database.entity.ChannelEntity
import kotlin.collections.Grouping

class ChannelCategoryGrouping(private val source: Iterable<ChannelEntity>) : Grouping<ChannelEntity, Any?> {
    override fun sourceIterator(): Iterator<ChannelEntity> {
        return source.iterator()
    }

    override fun keyOf(channelEntity: ChannelEntity): Any? {
        return channelEntity.categoryId
    }
}
