/*
 * Supplies each channel's name for favorites ordering, mapping a null name to empty.
 */
package com.cysafen.player.features.dashboard.home

import com.cysafen.player.core.database.entity.ChannelEntity

internal object FavoriteNameSelector : (ChannelEntity) -> String {
    override fun invoke(channel: ChannelEntity): String = channel.name ?: ""
}
