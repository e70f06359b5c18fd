/*
 * Adapts handleGlobalMenuAction to a function type for the drawer's item listener.
 */
package com.cysafen.player.core.base

class GlobalMenuActionHandler(private val activity: BaseActivity) : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean = activity.handleGlobalMenuAction(id)
}
