package com.cysafen.player.core.compat

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** What kind of device the app runs on. */
object DeviceCompatibility {

    /**
     * An older TV box: below Android 8.0, or a low-memory device. The app runs there, with the
     * lighter crash reporting.
     */
    fun isLegacyTv(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.isLowRamDevice == true
    }
}
