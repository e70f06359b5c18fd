/*
 * Handles a channel result by handing a PlayInCategoryAction to overlay.go instead of launching
 * playback directly.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.database.entity.ChannelEntity

internal class ChannelHitAction(
    private val overlay: SearchOverlay,
    private val ch: ChannelEntity,
    private val list: List<ChannelEntity>
) : () -> Unit {
    override fun invoke() {
        overlay.go(PlayInCategoryAction(overlay, ch, list))
    }
}
