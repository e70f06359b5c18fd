/*
 * File-private sort key returning the possibly null channel name for ordering.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

private object ChannelNameSortKeyFallback : (ChannelEntity) -> Comparable<*>? {
    override fun invoke(it: ChannelEntity): Comparable<*>? = it.name
}
