/*
 * Callback that asks the activity to play the given game using the channel list captured at
 * creation.
 */
package com.cysafen.player.features.sports

import com.cysafen.player.core.database.entity.ChannelEntity

import org.json.JSONObject

class PlayGameAction(private val activity: SportsActivity, private val game: JSONObject, private val channels: List<ChannelEntity>) : () -> Unit {
    override fun invoke() { activity.play(game, channels) }
}
