/*
 * String constants for favorite item kinds; it defines one, for live channels.
 */
package com.cysafen.player.common.models

object FavoriteItemType {
    const val LIVE_CHANNEL = "LIVE_CHANNEL"
}
