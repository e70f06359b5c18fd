package com.cysafen.player.features.live.repository

import com.cysafen.player.PlayerApp
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.preferences.PreferenceManager

/**
 * The account's live-category settings kept on the server (support action cat_settings).
 */
class CategorySettingsRepository {

    /** Stores the server's disabled live categories; a failed request propagates. */
    suspend fun syncFromCloud(userId: String) {
        val resp = ServerApi(PlayerApp.app).support("cat_settings")
        // A reply without the list keeps the current settings.
        val ids = resp.optJSONArray("disabled_live") ?: return
        PreferenceManager(PlayerApp.app).disabledLiveCategoryIds =
            (0 until ids.length()).map { ids.optString(it) }.filter { it.isNotEmpty() }.toSet()
    }
}
