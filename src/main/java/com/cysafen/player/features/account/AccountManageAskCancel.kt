/*
 * Dismisses the given dialog when invoked, and does nothing else.
 */
package com.cysafen.player.features.account

import android.app.Dialog

class AccountManageAskCancel(private val dlg: Dialog) : () -> Unit {
    override fun invoke() = dlg.dismiss()
}
