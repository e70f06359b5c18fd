package com.cysafen.player.features.login.activity

import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.features.live.repository.CategorySettingsRepository

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs the favorites, category and web-state syncs in parallel. Returns the result
// of the web-state sync.
internal suspend fun LoginActivity.syncOnLogin(
    favRepo: FavoritesRepository,
    userId: String,
    categorySettingsRepo: CategorySettingsRepository,
): Result<Boolean> = coroutineScope {
    // Inside coroutineScope, a failure in the favorites or category sync cancels the other jobs
    // and is rethrown. Only web-state errors come back as a Result.
    val favs = async { syncFavorites(favRepo, userId) }
    val cats = async { syncCategories(categorySettingsRepo, userId) }
    val web = async { syncWebState() }
    favs.await(); cats.await()
    web.await()
}
