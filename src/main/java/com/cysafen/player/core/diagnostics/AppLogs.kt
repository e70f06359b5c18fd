package com.cysafen.player.core.diagnostics

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Local log files of the app (files/logs). */
object AppLogs {

    /** The folder holding the crash logs. */
    fun dir(c: Context): File = File(c.applicationContext.filesDir, "logs")

    /**
     * Writes each uncaught crash to files/logs/crash-<time>.txt before the previous handler
     * (the system's) ends the process. The newest 10 files are kept.
     */
    fun installCrashSaver(c: Context) {
        val app = c.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { save(app, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun save(c: Context, thread: Thread, error: Throwable) {
        val dir = dir(c).apply { mkdirs() }
        val now = Date()
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        File(dir, "crash-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".txt").writeText(
            "time: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now) + "\n" +
                "device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})\n" +
                "thread: ${thread.name}\n\n" + trace)
        dir.listFiles { f -> f.name.startsWith("crash-") }
            ?.sortedByDescending { it.name }?.drop(10)?.forEach { it.delete() }
    }
}
