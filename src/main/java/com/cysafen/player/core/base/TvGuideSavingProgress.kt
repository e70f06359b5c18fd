package com.cysafen.player.core.base

/**
 * Shows the TV Guide save progress in the loader.
 */
class TvGuideSavingProgress(
    private val activity: BaseActivity
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // Each call replaces the loader text; p is not clamped.
        activity.showLoader("Saving TV Guide… This can take a minute. $p%")
    }
}
