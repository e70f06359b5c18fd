package com.cysafen.player.features.login.activity

import com.cysafen.player.features.live.repository.CategorySettingsRepository

// Cloud sync of category settings for the signed-in user.
internal suspend fun LoginActivity.syncCategories(repo: CategorySettingsRepository, userId: String) {
    // Failures are not caught here, unlike syncWebState, so they reach the caller.
    repo.syncFromCloud(userId)
}
