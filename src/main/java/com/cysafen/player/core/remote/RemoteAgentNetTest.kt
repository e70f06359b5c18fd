/*
 * Builds a one-line network report. Three small fetches give the lowest reply time, and a download
 * lasting about six seconds gives the speed. Device health adds the network type and Wi-Fi
 * details, and each part is left out when its step fails.
 */
package com.cysafen.player.core.remote

import android.os.SystemClock
import com.cysafen.player.core.diagnostics.DeviceHealthCollector
import okhttp3.Request
import java.util.Locale
import kotlin.math.min

/** Runs the active network measurement and returns a readable result. */
suspend fun RemoteAgent.netTest(base: String, tk: String, playing: Boolean): String {
    // Stays at Long.MAX_VALUE when every fetch throws, which drops the reply-time part.
    var minLatency = Long.MAX_VALUE
    repeat(3) { i ->
        val t = SystemClock.elapsedRealtime()
        val ok = runCatching {
            client.newCall(
                Request.Builder().url("$base/remote/c/$tk.json?p=$i")
                    .header("User-Agent", "XCRemote").build()
            ).execute().use { it.body?.bytes() }
        }.isSuccess
        // A response with an error status still counts, because execute only throws on transport
        // failure.
        if (ok) minLatency = min(minLatency, SystemClock.elapsedRealtime() - t)
    }
    // Download up to 12 MB from the speed-test endpoint, capped by a ~6s time budget.
    var bytes = 0L
    var secs = 0.0
    runCatching {
        val t = SystemClock.elapsedRealtime()
        client.newCall(
            Request.Builder().url("$base/remote/speed?d=${deviceId(app)}&k=$tk&mb=12")
                .header("User-Agent", "XCRemote").build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("http ${resp.code}")
            val stream = resp.body!!.byteStream()
            val buf = ByteArray(65536)
            // The clock is checked only between reads, so one slow read can run past 6000 ms.
            while (SystemClock.elapsedRealtime() - t < 6000) {
                val read = stream.read(buf)
                if (read < 0) break
                bytes += read
            }
            // Stays 0.0 if the body throws before this point, so any bytes already counted are
            // reported as a failed test.
            secs = (SystemClock.elapsedRealtime() - t) / 1000.0
        }
    }
    val health = runCatching { DeviceHealthCollector.collect(app) }.getOrNull()
    return buildString {
        append(
            if (bytes > 200_000 && secs > 0.3)
                "internet %.1f Mbps down".format(Locale.US, bytes * 8 / secs / 1_000_000.0)
            else "download test failed"
        )
        if (minLatency != Long.MAX_VALUE) append(" · reply time ${minLatency} ms")
        health?.let {
            append(
                " · ${it.networkType}${it.wifiRssiDbm?.let { r -> " $r dBm" } ?: ""}" +
                    "${it.wifiLinkSpeedMbps?.let { l -> ", link $l Mbps" } ?: ""}"
            )
        }
        if (playing) append(" · measured while a channel was playing")
    }
}
