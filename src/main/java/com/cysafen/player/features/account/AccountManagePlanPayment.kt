/*
 * Dismisses the plan sheet, sets keepFocus to "plan:" plus the plan key, then passes the due
 * object to billing to pay.
 */
package com.cysafen.player.features.account

import org.json.JSONObject

/** Pay what is due on this plan. */
class AccountManagePlanPayment(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val key: String,
    private val due: JSONObject,
) : () -> Unit {
    override fun invoke() { sheet.dlg.dismiss(); manage.keepFocus = "plan:$key"; manage.billing.pay(due) }
}
