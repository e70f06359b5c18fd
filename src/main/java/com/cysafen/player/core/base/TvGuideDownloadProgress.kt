/*
 * Rewrites the loader text on each progress percent; showLoader itself moves the work to the main
 * thread.
 */
package com.cysafen.player.core.base

/**
 * Loader text: `<loadingMessage> <percent>%`.
 */
class TvGuideDownloadProgress(
    private val activity: BaseActivity,
    private val loadingMessage: String
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.showLoader("$loadingMessage $p%")
    }
}
