/*
 * Posts each channel sync percent to the update panel's step 0 on the UI thread.
 */
package com.cysafen.player.core.base

import com.cysafen.player.core.ui.UpdatePanel

class UpdateChannelProgress(
    private val activity: BaseActivity,
    private val panel: UpdatePanel
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.runOnUiThread { panel.progress(0, p) }
    }
}
