package com.cysafen.player.features.account

import org.json.JSONObject

/** Close the sheet and rename the plan. */
class AccountManageRename(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val p: JSONObject,
) : () -> Unit {
    /**
     * The sheet closes first; rename receives the whole plan object, not just its key.
     */
    override fun invoke() { sheet.dlg.dismiss(); manage.rename(p) }
}
