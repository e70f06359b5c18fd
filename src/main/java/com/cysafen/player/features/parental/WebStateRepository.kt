package com.cysafen.player.features.parental

import android.content.Context
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.parental.ParentalLock

/**
 * The state the user keeps on the website (support action `web_state`); today that is the
 * parental lock: {parental:{enabled, pin, locked:[category ids]}}.
 */
class WebStateRepository(private val c: Context) {

    /**
     * Fetches and stores the web state; without [force] a fetch younger than 15 minutes is
     * reused. True when a state was stored; throws when the server cannot be reached.
     */
    suspend fun sync(force: Boolean): Boolean {
        val p = c.applicationContext.getSharedPreferences("xc_web_state", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - p.getLong("synced_at", 0L) < 15 * 60 * 1000L) return false
        val parental = ServerApi(c).support("web_state").optJSONObject("parental") ?: return false
        val locked = HashSet<String>()
        parental.optJSONArray("locked")?.let { a -> for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let { locked += it } }
        ParentalLock.store(c, parental.optBoolean("enabled"), parental.optString("pin"), locked)
        p.edit().putLong("synced_at", now).apply()
        return true
    }
}
