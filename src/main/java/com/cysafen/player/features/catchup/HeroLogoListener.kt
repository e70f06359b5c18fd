/*
 * Swaps the hero title text for the logo image once the logo loads successfully.
 */
package com.cysafen.player.features.catchup

import android.view.View
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroLogoListener(
    private val activity: CatchupActivity,
    private val show: CatchupActivity.Show,
) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // The identity check ignores late loads for a show that is no longer the hero.
        if (activity.heroShow === show) {
            activity.heroArtLogo.visibility = View.VISIBLE
            activity.heroTitle.visibility = View.GONE
        }
    }
}
