package com.cysafen.player.features.login.activity

import com.cysafen.player.features.parental.WebStateRepository

// Cloud sync of the parental web state; any failure is captured in the Result.
internal suspend fun LoginActivity.syncWebState(): Result<Boolean> = runCatching { WebStateRepository(this).sync(true) }
