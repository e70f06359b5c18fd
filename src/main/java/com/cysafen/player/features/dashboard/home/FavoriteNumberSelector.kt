/*
 * Supplies each channel's number for favorites ordering, mapping a null number to 0.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity

internal object FavoriteNumberSelector : (ChannelEntity) -> Int {
    override fun invoke(channel: ChannelEntity): Int = channel.num ?: 0
}
