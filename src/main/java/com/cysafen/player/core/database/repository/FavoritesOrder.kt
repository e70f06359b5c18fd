package com.cysafen.player.core.database.repository

import android.content.Context
import com.cysafen.player.core.preferences.PreferenceManager

/**
 * Orders favourites by the user's chosen mode: "custom" (as stored), "name" or "number".
 */
object FavoritesOrder {
    fun <T> apply(ctx: Context, items: List<T>, name: (T) -> String, number: (T) -> Int): List<T> =
        when (PreferenceManager(ctx).favoritesOrder) {
            "name" -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, name))
            "number" -> items.sortedBy(number)
            else -> items
        }
}
