/*
 * Dismisses the sheet's dialog when invoked, and has no other effect.
 */
package com.cysafen.player.features.account

/** Close the sheet. */
class AccountManageSheetCloseAction(private val sheet: AccountManage.Sheet) : () -> Unit {
    override fun invoke() { sheet.dlg.dismiss() }
}
