package com.cysafen.player.core.diagnostics

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Crash reporting to the device log: each uncaught crash is logged under "XCCrash" with the
 * device it happened on, then passed to the previous handler. On legacy TVs only the crash line
 * is logged (their logs are small), elsewhere the full trace.
 */
object CrashReporter {

    @Volatile private var installed = false

    fun initialize(c: Context, legacyTv: Boolean) {
        if (installed) return
        installed = true
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}" +
            if (legacyTv) " (legacy TV)" else ""
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                if (legacyTv) Log.e("XCCrash", "crash in ${thread.name} on $device: $error")
                else Log.e("XCCrash", "crash in ${thread.name} on $device", error)
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
