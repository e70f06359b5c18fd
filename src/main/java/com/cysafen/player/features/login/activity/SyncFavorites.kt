package com.cysafen.player.features.login.activity

import com.cysafen.player.core.database.repository.FavoritesRepository

// Cloud sync of favorites for the signed-in user.
internal suspend fun LoginActivity.syncFavorites(dbRepo: FavoritesRepository, userId: String) {
    // Failures are not caught here, unlike syncWebState, so they reach the caller.
    dbRepo.syncFromCloud(userId)
}
