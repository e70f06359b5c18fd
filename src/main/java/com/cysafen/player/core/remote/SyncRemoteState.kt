package com.cysafen.player.core.remote

import com.cysafen.player.core.database.AppDatabase
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.features.live.repository.CategorySettingsRepository
import com.cysafen.player.features.parental.WebStateRepository

suspend fun syncRemoteState(db: AppDatabase, user: String): Result<Boolean> {
    // favorites and category settings are pulled one after the other; their failures are ignored
    runCatching { FavoritesRepository(db.favoritesDao()).syncFromCloud(user) }
    runCatching { CategorySettingsRepository().syncFromCloud(user) }
    // Only this step's outcome reaches the caller, so it reports failure here even when both
    // earlier pulls succeeded.
    return runCatching { WebStateRepository(RemoteAgent.app).sync(true) }
}
