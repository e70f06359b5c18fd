/*
 * Takes the entered details, sets keepFocus to the details row, and launches the save on the
 * activity's lifecycle scope.
 */
package com.cysafen.player.features.account

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AccountManageDetailsRow(private val manage: AccountManage) : (List<String>) -> Unit {
    override fun invoke(v: List<String>) { manage.keepFocus = "details"; manage.act.lifecycleScope.launch { AccountManageDetailsSave(manage, v).save() } }
}
