package com.cysafen.player.core.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cysafen.player.core.database.DatabaseProvider
import java.util.concurrent.TimeUnit

/**
 * Daily removal of programmes that ended more than a day ago, except on channels with catch-up.
 */
class AutoCleanWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        DatabaseProvider.get(applicationContext).epgDao()
            .deleteEndedBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        return Result.success()
    }

    companion object {
        private const val NAME = "auto_clean"

        /** Enqueues the daily clean once (KEEP); does nothing when WorkManager is not initialised. */
        fun schedule(c: Context) {
            try {
                val request = PeriodicWorkRequestBuilder<AutoCleanWorker>(1, TimeUnit.DAYS).build()
                WorkManager.getInstance(c).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (e: IllegalStateException) {
            }
        }
    }
}
