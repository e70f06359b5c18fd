package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

/** Sort key: channel number, with unnumbered channels last. */
internal object ChannelNumberSortKey : (ChannelEntity) -> Comparable<*>? {
    /**
     * Int.MAX_VALUE puts unnumbered channels after every real number in ascending order.
     */
    override fun invoke(it: ChannelEntity): Comparable<*> = it.num ?: Int.MAX_VALUE
}
