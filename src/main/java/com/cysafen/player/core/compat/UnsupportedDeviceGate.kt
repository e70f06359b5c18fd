package com.cysafen.player.core.compat

import android.os.Build

/**
 * Devices the app does not run on: below Android 6.0. PlayerApp stops its start-up there and
 * every screen shows the unsupported-device notice instead.
 */
object UnsupportedDeviceGate {

    private const val MIN_SDK = Build.VERSION_CODES.M

    fun isUnsupported(): Boolean = Build.VERSION.SDK_INT < MIN_SDK

    /** The notice's detail line. */
    fun detail(): String =
        "This app needs Android 6.0 or newer. This device runs Android ${Build.VERSION.RELEASE} " +
            "(${Build.MANUFACTURER} ${Build.MODEL})."
}
