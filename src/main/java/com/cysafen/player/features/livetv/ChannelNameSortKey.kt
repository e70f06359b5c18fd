/*
 * Sort key returning the raw, possibly null channel name for comparisons.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

internal object ChannelNameSortKey : (ChannelEntity) -> Comparable<*>? {
    override fun invoke(it: ChannelEntity): Comparable<*>? = it.name
}
