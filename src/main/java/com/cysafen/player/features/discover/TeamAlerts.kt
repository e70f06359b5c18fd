package com.cysafen.player.features.discover

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cysafen.player.R
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.features.reminders.Reminders
import java.util.concurrent.TimeUnit

/** "My Teams" alerts: a notification 5 minutes before each game of a followed team. */
object TeamAlerts {
    private const val LEAD_MS = 5 * 60_000L

    /** Keeps a periodic scores check that (re)schedules the alerts; safe before WorkManager is set up. */
    fun schedule(ctx: Context) {
        try {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "team_alerts", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<RefreshWorker>(6, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        } catch (e: IllegalStateException) {
            // WorkManager is not initialised (tests): no alerts.
        }
    }

    /** Schedules an alert for every coming game of [games] in which a followed team plays. */
    fun update(ctx: Context, games: List<Game>) {
        val keys = Teams.all(ctx).map { it.key }.toSet()
        if (keys.isEmpty()) return
        val wm = try { WorkManager.getInstance(ctx) } catch (e: IllegalStateException) { return }
        val now = System.currentTimeMillis()
        for (g in games) {
            if (g.tbd || g.state == "in" || g.state == "post" || g.startMs - LEAD_MS <= now) continue
            val teams = listOf(g.home.key(g.league), g.away.key(g.league))
            if (teams.none { it in keys }) continue
            wm.enqueueUniqueWork(
                "team_alert:${g.key}", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<AlertWorker>()
                    .setInitialDelay(g.startMs - LEAD_MS - now, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("title" to g.title, "teams" to teams.toTypedArray()))
                    .build(),
            )
        }
    }

    /** Reads the scores feed and schedules the alerts of the coming games. */
    class RefreshWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
        override suspend fun doWork(): Result {
            if (Teams.all(applicationContext).isEmpty()) return Result.success()
            val feed = runCatching { ServerApi(applicationContext).support("scores") }.getOrNull()
                ?: return Result.retry()
            update(applicationContext, ServerApi.objects(feed.optJSONArray("games")).mapNotNull { Game.parse(it) })
            return Result.success()
        }
    }

    /** Posts one game's alert; a team unfollowed since then gets none. */
    class AlertWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
        override fun doWork(): Result {
            val teams = inputData.getStringArray("teams").orEmpty()
            val followed = Teams.all(applicationContext).map { it.key }
            val title = inputData.getString("title").orEmpty()
            if (teams.any { it in followed })
                Reminders.notify(applicationContext, title.hashCode(), title, "Starts in 5 minutes", R.drawable.ic_h_trophy)
            return Result.success()
        }
    }
}
