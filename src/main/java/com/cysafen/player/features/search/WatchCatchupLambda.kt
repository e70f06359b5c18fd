/*
 * Callable object binding one programme and its channel, so invoking it hands both to the
 * overlay's watchCatchup.
 */
package com.cysafen.player.features.search

import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity

internal class WatchCatchupLambda(private val overlay: SearchOverlay, private val program: EpgEntity, private val channel: ChannelEntity) {
    operator fun invoke() = overlay.watchCatchup(program, channel)
}
