package com.cysafen.player.features.player.multiview

import android.widget.Toast
import com.cysafen.player.core.api.ServerApi
import kotlinx.coroutines.delay
import org.json.JSONObject

// Polls support/connections up to `times` times, 5 s apart, and applies a changed connection
// limit. A limit raised above `before` is announced once and ends the loop. Request errors are
// ignored; the next poll retries.
internal suspend fun MultiViewActivity.checkLimitLoop(times: Int, before: Int) {
    for (i in 0 until times) {
        // The first poll runs at once; times = 3 polls at about 0 s, 5 s and 10 s.
        if (i > 0) delay(5_000)
        val res: JSONObject? = try {
            // A reply that is not a JSONObject fails the cast and is treated like a request error.
            ServerApi(this).support("connections") as JSONObject
        } catch (ex: Throwable) { null }
        if (res != null) {
            val newEff = res.optInt("max_connections", 0)
            // Zero or missing max_connections is ignored, and nothing is applied once the activity
            // is finishing.
            if (newEff > 0 && !isFinishing) {
                prefs.securityLimitedPlan = res.optJSONObject("limited")?.optInt("plan") ?: 0
                if (newEff != prefs.maxConnections) prefs.maxConnections = newEff
                val nA = planWindows(newEff)
                if (nA != allowed) applyLimit(nA)
                for (hint in lockHints) if (hint != null) setLockHint(hint)
                // before = 0 never announces; before 2 with newEff 4 shows the toast and stops.
                if (before in 1 until newEff) {
                    Toast.makeText(this, "Your plan now plays $newEff screens at the same time.", Toast.LENGTH_LONG).show()
                    return
                }
            }
        }
    }
}
