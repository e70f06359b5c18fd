/*
 * Sends v[0] and v[1] as first and last name, so v needs at least two items.
 */
package com.cysafen.player.features.account

/** Save your details in the background, then report. */
class AccountManageDetailsSave(private val manage: AccountManage, private val v: List<String>) {
    suspend fun save() {
        val r = manage.api.call("profile", "first_name" to v[0], "last_name" to v[1])
        // Stops without reporting or reloading if the screen closed during the call.
        if (!manage.isShowing()) return
        manage.say(r?.optString("message") ?: "No connection. Please try again.")
        manage.load()
    }
}
