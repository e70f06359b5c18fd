package com.cysafen.player.core.parental

import android.content.Context
import android.content.SharedPreferences

/**
 * The parental lock: on/off, the PIN and the locked live category ids are stored (the website
 * sets them through the web state, Settings sets the first two); an unlock by PIN lasts for this
 * app session only.
 */
object ParentalLock {

    private const val PREFS = "xc_parental"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PIN = "pin"
    private const val KEY_LOCKED = "locked"

    /** Unlocked with the PIN in this process; a restart locks again. */
    @Volatile private var unlocked = false

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** On, and a PIN exists (a lock without a PIN could never be opened). */
    fun isEnabled(c: Context): Boolean =
        prefs(c).getBoolean(KEY_ENABLED, false) && pin(c).isNotEmpty()

    fun isUnlocked(): Boolean = unlocked

    /** The category ids hidden right now: none while the lock is off or unlocked. */
    fun activeLockedIds(c: Context): Set<String> =
        if (isEnabled(c) && !unlocked) lockedIds(c) else emptySet()

    internal fun pin(c: Context): String = prefs(c).getString(KEY_PIN, null).orEmpty()

    internal fun lockedIds(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_LOCKED, null)?.toSet() ?: emptySet()

    /** True and unlocked for the session when [entered] is the PIN. */
    internal fun tryUnlock(c: Context, entered: String): Boolean {
        val ok = pin(c).isNotEmpty() && entered == pin(c)
        if (ok) unlocked = true
        return ok
    }

    internal fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply()
        // Turning the lock on locks at once.
        if (on) unlocked = false
    }

    internal fun setPin(c: Context, pin: String) {
        prefs(c).edit().putString(KEY_PIN, pin).apply()
    }

    /** Stores the state the website holds. */
    internal fun store(c: Context, enabled: Boolean, pin: String, locked: Set<String>) {
        prefs(c).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putString(KEY_PIN, pin)
            .putStringSet(KEY_LOCKED, locked)
            .apply()
    }
}
