/*
 * Toggles a reminder for one programme shown in search, records the current query, reports the
 * outcome in a short toast, then redraws the overlay.
 */
package com.cysafen.player.features.search

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.features.reminders.Reminders
import kotlinx.coroutines.launch

internal class ReminderToggleLambda(
    private val overlay: SearchOverlay,
    private val channel: ChannelEntity,
    private val start: Long,
    private val program: EpgEntity
) {
    operator fun invoke() {
        // The result tells whether the reminder is now on; cleaned title and channel name are
        // passed in.
        val on = Reminders.toggle(overlay.act, channel.streamId, start, overlay.cleanTitle(program.title), overlay.clean(channel.name))
        overlay.remember(overlay.query)
        Toast.makeText(overlay.act, if (on) "We'll remind you 2 minutes before ${overlay.cleanTitle(program.title)}" else "Reminder removed", Toast.LENGTH_SHORT).show()
        // The redraw is launched in the activity's lifecycle scope, so it is cancelled with the
        // activity.
        overlay.act.lifecycleScope.launch { overlay.render() }
    }
}
