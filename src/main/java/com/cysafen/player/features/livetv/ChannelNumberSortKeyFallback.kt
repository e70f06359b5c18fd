/*
 * File-private sort key on channel number, where unnumbered channels map to Int.MAX_VALUE and sort
 * last.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

private object ChannelNumberSortKeyFallback : (ChannelEntity) -> Comparable<*>? {
    override fun invoke(it: ChannelEntity): Comparable<*> = it.num ?: Int.MAX_VALUE
}
