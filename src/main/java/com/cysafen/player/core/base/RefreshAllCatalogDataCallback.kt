package com.cysafen.player.core.base

import com.cysafen.player.features.live.repository.SyncCallback

/**
 * Forwards the sync result to [ok] / [fail] and shows the sync progress in the loader.
 */
class RefreshAllCatalogDataCallback(
    private val ok: () -> Unit,
    private val fail: (String) -> Unit,
    private val activity: BaseActivity
) : SyncCallback {
    override fun onSuccess() = ok()
    /**
     * The message is prefixed, e.g. "timeout" becomes "Failed to update: timeout".
     */
    override fun onError(message: String) = fail("Failed to update: $message")
    override fun onProgress(percent: Int) {
        // Each call replaces the loader text; the percent is shown unclamped.
        activity.showLoader("Refreshing categories & channels… $percent%")
    }
}
