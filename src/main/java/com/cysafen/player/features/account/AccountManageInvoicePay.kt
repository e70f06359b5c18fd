/*
 * Pays one invoice when invoked and records it in keepFocus by its number; when payable is false
 * the call does nothing.
 */
package com.cysafen.player.features.account

import org.json.JSONObject

/** Pay this bill, if it is payable. */
class AccountManageInvoicePay(
    private val payable: Boolean,
    private val manage: AccountManage,
    private val inv: JSONObject,
) : () -> Unit {
    override fun invoke() { if (payable) { manage.keepFocus = "inv:" + inv.optString("number"); manage.billing.pay(inv) } }
}
