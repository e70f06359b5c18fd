/*
 * Closes the shop sheet, shows a waiting text in sub, then orders the chosen item.
 */
package com.cysafen.player.features.account

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Close the shop and order the chosen item. */
class AccountManageShopRow(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val sp: JSONObject,
) : () -> Unit {
    override fun invoke() {
        sheet.dlg.dismiss(); manage.sub.text = "One moment…"
        // lifecycleScope cancels this order if the activity is destroyed.
        manage.act.lifecycleScope.launch { AccountManageShopOrder(manage, sp).order() }
    }
}
