/*
 * Yields a channel's name, or an empty string when it has none.
 */
package com.cysafen.player.features.livetv

import com.cysafen.player.core.database.entity.ChannelEntity

internal object ChannelName : (ChannelEntity) -> String {
    override fun invoke(it: ChannelEntity): String = it.name ?: ""
}
