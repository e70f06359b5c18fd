/*
 * Schedules a background job every twelve hours, run only with a network connection, that
 * refreshes the live catalogue and guide for a logged-in user. It runs the category, channel and
 * full guide syncs of SyncManager in that order, and it succeeds only when all three return
 * Success.
 */
package com.cysafen.player.core.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cysafen.player.core.preferences.PreferenceManager
import java.util.concurrent.TimeUnit

/**
 * Periodically re-syncs the live categories, channels and TV guide of the logged-in user.
 */
class AutoRefreshWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        // A logged-out user counts as success, so WorkManager does not keep retrying a job that
        // has nothing to do.
        if (!PreferenceManager(applicationContext).isLoggedIn()) return Result.success()
        val sync = SyncManager(applicationContext)
        // listOf runs the three syncs one after another, and a failed sync does not stop the later
        // ones. Any failure makes WorkManager retry the whole job.
        val results = listOf(sync.syncLiveCategories(), sync.syncLiveChannelsAll(), sync.syncFullEpg())
        return if (results.all { it is SyncResult.Success }) Result.success() else Result.retry()
    }

    companion object {
        private const val NAME = "auto_refresh"

        /** Enqueues the periodic refresh once (KEEP); does nothing when WorkManager is not initialised. */
        fun schedule(c: Context) {
            try {
                val request = PeriodicWorkRequestBuilder<AutoRefreshWorker>(12, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // With KEEP, a request that is already enqueued stays as it is, so a changed
                // interval or constraint has no effect until that unique work is removed.
                WorkManager.getInstance(c).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (e: IllegalStateException) {
            }
        }
    }
}
