/*
 * Fades the activity's backdrop to full opacity over 500 ms once its image loads, but only while
 * that show is still the hero.
 */
package com.cysafen.player.features.catchup

import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroBackdropListener(
    private val activity: CatchupActivity,
    private val show: CatchupActivity.Show,
) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (activity.heroShow === show) activity.backdrop.animate().alpha(1f).setDuration(500).start()
    }
}
