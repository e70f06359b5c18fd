/*
 * Yields the channel number, treating a missing number as zero.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

internal object ChannelNumberOrZero : (ChannelEntity) -> Int {
    override fun invoke(it: ChannelEntity): Int = it.num ?: 0
}
