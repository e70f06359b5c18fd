package com.cysafen.player.core.base

import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.ui.UpdatePanel
import java.util.Locale

/** Reads the channel count and reports it on the Channels step via [panel]. */
suspend fun reportChannelCount(activity: BaseActivity, panel: UpdatePanel) {
    val db = DatabaseProvider.get(activity)
    // Any failure counts as 0 channels, so the panel still completes.
    val n = try { db.channelDao().countAll() } catch (e: Throwable) { 0 }
    // US grouping, e.g. 12345 becomes "12,345 channels".
    panel.complete(0, String.format(Locale.US, "%,d channels", n))
    panel.success(String.format(Locale.US, "%,d channels are ready to watch.", n))
    // Auto-dismiss after 2 seconds, only if the panel is still showing.
    activity.window.decorView.postDelayed({ if (panel.isShowing) panel.dismiss() }, 2000)
}
