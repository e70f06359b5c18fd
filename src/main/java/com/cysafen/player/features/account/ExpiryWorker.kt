package com.cysafen.player.features.account

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cysafen.player.core.api.ApiClient
import com.cysafen.player.core.preferences.PreferenceManager

/**
 * Background refresh of the subscription expiry. Re-pulls user_info and
 * refreshes the cached expiry, then lets ExpiryReminder decide whether to notify.
 * Failures of the refresh are swallowed and the work always reports success.
 */
class ExpiryWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        val prefs = PreferenceManager(applicationContext)
        val creds = prefs.getLoginCredentials()
        if (creds == null) return Result.success()
        runCatching {
            val base = "${creds.server.trim().trimEnd('/')}/"
            val response = ApiClient.get(base).login(creds.username, creds.password)
            // Only an HTTP success with auth == 1 counts; otherwise the cached expiry stays
            // untouched.
            val info = response.body()?.user_info?.takeIf { response.isSuccessful && it.auth == 1 }
            // A non-numeric exp_date is skipped; every other field is re-saved from its cached
            // value.
            info?.exp_date?.toLongOrNull()?.let { exp ->
                prefs.saveUserInfo(
                    prefs.getUsername(), prefs.getStatus(), exp,
                    prefs.getActiveConnections(), prefs.getMaxConnections(), prefs.isTrial()
                )
            }
        }
        // Runs even when the refresh failed, using whatever expiry is cached.
        ExpiryReminder.notifyIfDue(applicationContext)
        return Result.success()
    }
}
