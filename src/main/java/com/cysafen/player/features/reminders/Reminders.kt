package com.cysafen.player.features.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cysafen.player.R
import java.util.concurrent.TimeUnit

/** Programme reminders: a notification 2 minutes before a chosen programme starts. */
object Reminders {
    private const val PREFS = "xc_reminders"
    private const val LEAD_MS = 2 * 60_000L
    private const val CHANNEL = "alerts"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Sets the reminder for one programme, or removes it when it is already set.
     * True when a reminder is now set.
     */
    fun toggle(ctx: Context, streamId: Int, start: Long, title: String, channel: String): Boolean {
        val key = "$streamId:$start"
        val on = !prefs(ctx).contains(key)
        if (on) prefs(ctx).edit().putString(key, title).apply() else prefs(ctx).edit().remove(key).apply()
        try {
            val wm = WorkManager.getInstance(ctx)
            if (on) wm.enqueueUniqueWork(
                "reminder:$key", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ReminderWorker>()
                    // A programme less than 2 minutes away is announced at once.
                    .setInitialDelay((start - LEAD_MS - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("key" to key, "title" to title, "channel" to channel))
                    .build(),
            ) else wm.cancelUniqueWork("reminder:$key")
        } catch (e: IllegalStateException) {
            // WorkManager is not initialised (tests): the reminder stays stored, no alarm.
        }
        return on
    }

    /** Posts one notification on the shared alerts channel; tapping it opens the app. */
    internal fun notify(ctx: Context, id: Int, title: String, text: String, icon: Int) {
        if (Build.VERSION.SDK_INT >= 26) ctx.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "Reminders and alerts", NotificationManager.IMPORTANCE_HIGH))
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: ctx.packageManager.getLeanbackLaunchIntentForPackage(ctx.packageName)
        val tap = launch?.let {
            PendingIntent.getActivity(ctx, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        }
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(icon).setContentTitle(title).setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(tap)
            .build()
        // Without the notification permission nothing is shown.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }

    /** Fires one reminder, unless it was removed meanwhile. */
    class ReminderWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
        override fun doWork(): Result {
            val key = inputData.getString("key") ?: return Result.success()
            if (!prefs(applicationContext).contains(key)) return Result.success()
            prefs(applicationContext).edit().remove(key).apply()
            val title = inputData.getString("title").orEmpty()
            notify(applicationContext, key.hashCode(), "$title starts in 2 minutes",
                "On ${inputData.getString("channel").orEmpty()}", R.drawable.ic_schedule)
            return Result.success()
        }
    }
}
