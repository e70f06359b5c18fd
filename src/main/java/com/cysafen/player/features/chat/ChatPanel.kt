package com.cysafen.player.features.chat

import android.app.Activity
import android.view.View

/**
 * No-op chat panel: the button stays hidden and nothing opens.
 */
class ChatPanel(activity: Activity, button: View) {

    init {
        // Hiding the button here keeps it out of view from construction.
        button.visibility = View.GONE
    }

    /**
     * This is stored but not invoked here, since open() does nothing.
     */
    var onOpen: (() -> Unit)? = null

    val isOpen: Boolean get() = false

    fun close() {}

    /** Whether this panel consumes [keyCode] (always false). */
    fun handlesKey(keyCode: Int): Boolean = false

    fun open() {}
}
