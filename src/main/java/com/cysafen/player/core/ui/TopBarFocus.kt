package com.cysafen.player.core.ui

import android.app.Activity
import android.view.KeyEvent
import android.view.View

internal object TopBarFocus {
    /**
     * D-pad Up from a tab's page content: when the normal upward focus search would land in
     * the top bar, focus goes to the active tab instead. The top bar is the view three levels
     * above the tab.
     */
    fun up(activity: Activity, hereTab: View?, event: KeyEvent): Boolean {
        hereTab ?: return false
        // Returning false leaves every other key, and the key-up, to normal handling.
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        // In MainTabHeader, three levels up from a tab is the HorizontalScrollView holding the tab
        // row.
        val topRow = hereTab.parent?.parent?.parent as? View ?: return false
        val focused = activity.currentFocus ?: return false
        // Once focus is already in the top row, normal navigation moves between its items.
        if (inside(focused, topRow)) return false

        // Only redirect when the upward search actually lands inside the top row.
        val topRowSearch = focused.focusSearch(View.FOCUS_UP) ?: return false
        if (!inside(topRowSearch, topRow)) return false
        return hereTab.requestFocus()
    }

    private fun inside(v: View, group: View): Boolean {
        var cur: View? = v
        // A view counts as inside itself.
        while (cur != null) { if (cur === group) return true; cur = cur.parent as? View }
        return false
    }
}
