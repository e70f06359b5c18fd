/*
 * Reports the active network's kind and, on wifi, its signal and link speed. From Android 6.0 it
 * reads the active network's transports; before that it reads the older network info. Any failure
 * while reading them gives "other".
 */
package com.cysafen.player.core.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

/** The device's network state, for the support network test. */
object DeviceHealthCollector {

    /** [networkType] is "wifi", "ethernet", "mobile", "other" or "offline"; wifi figures only on wifi. */
    class Health(val networkType: String, val wifiRssiDbm: Int?, val wifiLinkSpeedMbps: Int?)

    @Suppress("DEPRECATION")
    fun collect(c: Context): Health {
        val app = c.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val type = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                when {
                    caps == null -> "offline"
                    // Ethernet is checked before wifi, so a network that has both transports
                    // reports "ethernet".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    else -> "other"
                }
            } else when (cm?.activeNetworkInfo?.type) {
                null -> "offline"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "mobile"
                else -> "other"
            }
        }.getOrDefault("other")
        if (type != "wifi") return Health(type, null, null)
        /**
         * If reading the wifi info fails or gives no info, both figures stay null.
         */
        val info = runCatching {
            (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo
        }.getOrNull()
        /**
         * Out-of-range readings become null: an rssi outside -126..0 dBm, such as 5, and a link
         * speed of 0 or less, such as -1.
         */
        return Health(type,
            info?.rssi?.takeIf { it in -126..0 },
            info?.linkSpeed?.takeIf { it > 0 })
    }
}
