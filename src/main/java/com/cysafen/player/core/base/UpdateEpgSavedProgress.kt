package com.cysafen.player.core.base

import com.cysafen.player.core.ui.UpdatePanel
import kotlin.jvm.internal.Ref

/**
 * Marks the download step done on the first save progress, then shows the save progress.
 */
class UpdateEpgSavedProgress(
    private val activity: BaseActivity,
    private val saving: Ref.BooleanRef,
    private val panel: UpdatePanel
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.runOnUiThread {
            // The flag flips once, so step 1 completes only on the first save call.
            if (!saving.element) {
                saving.element = true
                panel.complete(1, "Downloaded")
            }
            panel.progress(2, p)
        }
    }
}
