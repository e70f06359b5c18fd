package com.cysafen.player.features.account

import org.json.JSONObject

/** Place the order in the background, report a failure, refresh, and open the
 *  checkout page if one came back. */
class AccountManageShopOrder(private val manage: AccountManage, private val sp: JSONObject) {
    suspend fun order() {
        val r = manage.api.call("order", "product" to sp.optString("code"))
        if (!manage.isShowing()) return
        // A null reply means no connection; any reply not marked ok shows its message.
        if (r?.optBoolean("ok") != true) manage.say(r?.optString("message") ?: "No connection. Please try again.")
        // Reloads after success and failure alike, before any checkout page opens.
        manage.load()
        // If an invoice with a web payment link came back, go straight to it.
        r?.optJSONObject("invoice")?.takeIf { it.optString("pay_url").startsWith("http") }?.let(manage.billing::pay)
    }
}
