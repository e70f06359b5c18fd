/*
 * Orders channel entities by the natural ordering of their names via compareValues, nulls first.
 */
package com.cysafen.player.features.catchup

import com.cysafen.player.core.database.entity.ChannelEntity

internal class ChannelNameComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int =
        compareValues(a.name, b.name)
}
