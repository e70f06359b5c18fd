/*
 * On BACK, closes the right drawer if it is open, and otherwise passes BACK on to the dispatcher's
 * other callbacks.
 */
package com.cysafen.player.core.base

import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

class DrawerBackHandler(
    private val drawerLayout: DrawerLayout,
    private val activity: BaseActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            activity.closeRightDrawer(drawerLayout)
        } else {
            // Turned off during the re-dispatch so this callback does not receive its own BACK
            // again.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }
}
