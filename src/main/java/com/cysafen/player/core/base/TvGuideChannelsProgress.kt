package com.cysafen.player.core.base

/**
 * Shows the channel sync progress in the loader.
 */
class TvGuideChannelsProgress(
    private val activity: BaseActivity
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // Each call replaces the loader text; p is shown as given.
        activity.showLoader("Refreshing channel data… $p%")
    }
}
