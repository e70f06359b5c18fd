/*
 * Wraps a channel tap as a callable object: invoking it runs ChannelLauncher.playInCategory
 * through the overlay's go, passing the whole list as the category.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.features.discover.ChannelLauncher

internal class GoPlayLambda(
    private val overlay: SearchOverlay,
    private val channel: ChannelEntity,
    private val list: List<ChannelEntity>
) {
    operator fun invoke() = overlay.go { ChannelLauncher.playInCategory(overlay.act, channel, list) }
}
