package com.cysafen.player.features.login

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The last used accounts, stored on-device in plain SharedPreferences.
 *
 * A password is stored only when the caller asks to keep it; otherwise only
 * the username is kept.
 */
object SavedAccounts {

    data class Account(val username: String, val password: String, val at: Long)

    private const val MAX = 6
    private const val PREFS = "xc_accounts"
    private const val KEY = "list"

    /** Most-recently-used first. */
    fun list(c: Context): List<Account> {
        val raw = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Unreadable stored JSON gives an empty list instead of throwing.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getJSONObject(it) }.map {
                // Missing fields read as "" or 0. Entries with a blank username are then dropped.
                Account(it.optString("u"), it.optString("p"), it.optLong("at"))
            }.filter { it.username.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /** Record a login as the newest entry. With [keepPassword] off the
     * stored password is cleared. */
    fun remember(c: Context, username: String, password: String, keepPassword: Boolean) {
        val u = username.trim()
        if (u.isBlank()) return
        // Matching ignores case, so logging in as "Bob" replaces an older "bob" entry instead of
        // adding a second one.
        val cur = list(c).filterNot { it.username.equals(u, ignoreCase = true) }
        val merged = listOf(Account(u, if (keepPassword) password else "", System.currentTimeMillis())) + cur
        save(c, merged)
    }

    fun remove(c: Context, username: String) = save(c, list(c).filterNot { it.username.equals(username, ignoreCase = true) })

    private fun save(c: Context, accounts: List<Account>) {
        val a = JSONArray()
        // Only the first six entries are written, so the oldest ones fall off once the list is
        // full.
        accounts.take(MAX).forEach {
            a.put(JSONObject().put("u", it.username).put("p", it.password).put("at", it.at))
        }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply()
    }
}
