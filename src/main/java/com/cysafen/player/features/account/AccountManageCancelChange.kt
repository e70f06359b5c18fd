package com.cysafen.player.features.account

/** Undo a change that was asked for. */
class AccountManageCancelChange(
    private val sheet: AccountManage.Sheet,
    private val manage: AccountManage,
    private val key: String,
) : () -> Unit {
    /**
     * Sends "cancel_change" for this plan key, with no other parameters.
     */
    override fun invoke() { sheet.dlg.dismiss(); manage.doPlan(key, "cancel_change") }
}
