/*
 * Posts each guide download percent to the update panel's step 1 on the UI thread.
 */
package com.cysafen.player.core.base

import com.cysafen.player.core.ui.UpdatePanel

class UpdateEpgProgress(
    private val activity: BaseActivity,
    private val panel: UpdatePanel
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.runOnUiThread { panel.progress(1, p) }
    }
}
