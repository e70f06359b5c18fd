package com.cysafen.player.features.account

import org.json.JSONObject

/** Close the sheet and change the plan's number of screens. */
class AccountManageScreensPlan(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val key: String,
    private val q: JSONObject,
) : () -> Unit {
    /**
     * A missing or non-numeric "screens" value in q is sent as 0 by optInt.
     */
    override fun invoke() { sheet.dlg.dismiss(); manage.doPlan(key, "screens", "screens" to q.optInt("screens")) }
}
