/*
 * Shows a sync failure message on the panel's first step, index 0.
 */
package com.cysafen.player.core.base

import com.cysafen.player.core.ui.UpdatePanel

class SyncErrorHandler(private val panel: UpdatePanel) : (String) -> Unit {
    override fun invoke(msg: String) = panel.failed(0, msg)
}
