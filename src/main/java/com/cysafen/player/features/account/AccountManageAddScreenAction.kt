package com.cysafen.player.features.account

import org.json.JSONObject

/** Close the sheet and act on one "add screen" option. */
class AccountManageAddScreenAction(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val p: JSONObject,
    private val q: JSONObject,
) : () -> Unit {
    /**
     * The plan key comes from p and the screen count from q; a missing count is sent as 0.
     */
    override fun invoke() { sheet.dlg.dismiss(); manage.doPlan(p.optString("key"), "screens", "screens" to q.optInt("screens")) }
}
