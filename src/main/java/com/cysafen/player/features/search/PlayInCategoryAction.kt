/*
 * Callback that starts one channel through ChannelLauncher.playInCategory, passing the overlay's
 * activity, the chosen channel and its accompanying channel list.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.features.discover.ChannelLauncher

internal class PlayInCategoryAction(
    private val overlay: SearchOverlay,
    private val ch: ChannelEntity,
    private val list: List<ChannelEntity>
) : () -> Unit {
    override fun invoke() {
        ChannelLauncher.playInCategory(overlay.act, ch, list)
    }
}
