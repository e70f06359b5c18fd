package com.cysafen.player.features.discover

import android.app.Activity
import android.content.Intent
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.repository.LiveHistoryRepository
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.features.catchup.CatchupPlayerActivity
import org.json.JSONArray
import org.json.JSONObject

/** Plays live channels: the player gets the channel's live stream as a one-item list. */
object ChannelLauncher {

    /** Plays [ch], picked from [list] (a row or a category), and records it as recently watched. */
    fun playInCategory(act: Activity, ch: ChannelEntity, list: List<ChannelEntity>) {
        val p = PreferenceManager(act)
        val name = ch.name.orEmpty()
        val show = JSONObject().put("title", name).put("desc", "").put("start", 0L).put("end", 0L)
            .put("url", "${p.server.trimEnd('/')}/live/${p.username}/${p.password}/${ch.streamId}.ts")
        act.startActivity(
            Intent(act, CatchupPlayerActivity::class.java)
                .putExtra("stream", ch.streamId).putExtra("channel", name)
                .putExtra("logo", ch.streamIcon.orEmpty()).putExtra("shows", JSONArray().put(show).toString()),
        )
        LiveHistoryRepository(act).add(ch.streamId)
    }
}
