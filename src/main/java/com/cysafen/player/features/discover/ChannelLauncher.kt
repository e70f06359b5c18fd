package com.cysafen.player.features.discover

import android.app.Activity
import android.content.Intent
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.LiveHistoryRepository
import com.cysafen.player.features.player.PlayerActivity

/** Plays live channels: the live player gets the channel with its list, to zap within it. */
object ChannelLauncher {

    /** Plays [ch], picked from [list] (a row or a category), and records it as recently watched. */
    fun playInCategory(act: Activity, ch: ChannelEntity, list: List<ChannelEntity>) {
        val ids = list.map { it.streamId }.takeIf { ch.streamId in it } ?: listOf(ch.streamId)
        act.startActivity(
            Intent(act, PlayerActivity::class.java).putExtra("stream_id", ch.streamId).putExtra("stream_ids", ids.toIntArray()),
        )
        LiveHistoryRepository(act).add(ch.streamId)
    }
}
