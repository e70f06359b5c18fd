/*
 * When the right NavigationView opens, resets its item styling and focuses its first focusable
 * item.
 */
package com.cysafen.player.core.base

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView

class DrawerOpenListener(
    private val navView: NavigationView,
    private val activity: BaseActivity
) : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerOpened(drawerView: View) {
        if (drawerView === navView) {
            DrawerFocusStyler.resetAll(navView)
            // Posted, so the focus request runs after this open callback returns.
            navView.post { activity.focusFirstFocusableDescendant(navView) }
        }
    }
}
