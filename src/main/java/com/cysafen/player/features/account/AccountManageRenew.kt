package com.cysafen.player.features.account

/** Close the plan sheet and request a renewal. */
class AccountManageRenew(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val key: String,
) : () -> Unit {
    /**
     * The sheet is dismissed before the request; renew sends no extra parameters.
     */
    override fun invoke() { sheet.dlg.dismiss(); manage.doPlan(key, "renew") }
}
