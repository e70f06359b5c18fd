package com.cysafen.player.core.base

import android.view.View
import android.view.ViewGroup
import com.google.android.material.navigation.NavigationView

/** Focus look of the right drawer's items. */
object DrawerFocusStyler {

    /**
     * Clears what a previous visit left on the items (the checked item, pressed or selected
     * states), so on opening only the focused item looks focused.
     */
    fun resetAll(navView: NavigationView) {
        val menu = navView.menu
        for (i in 0 until menu.size()) menu.getItem(i).isChecked = false
        reset(navView)
    }

    private fun reset(v: View) {
        v.isPressed = false
        v.isSelected = false
        v.isActivated = false
        if (v is ViewGroup) for (i in 0 until v.childCount) reset(v.getChildAt(i))
    }
}
