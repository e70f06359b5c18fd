/*
 * Listens to a hero artwork image request and acts only on success. When the screen still shows
 * the same stream id and title, it aligns the backdrop, fades it in and hides the poster.
 */
package com.cysafen.player.features.dashboard.home

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroArtListener(
    private val screen: HomeScreen,
    private val streamId: Int,
    private val title: String,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit
    override fun onError(request: ImageRequest, result: ErrorResult) = Unit
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Ignore results for a hero item that is no longer shown
        if (screen.backgroundStreamId != streamId || screen.heroChannel?.streamId != streamId || screen.heroArtTitle != title) return
        screen.alignArtworkTop(screen.backdrop, screen.dp(64))
        // Fades the backdrop to 0.55 alpha over 180 ms, while the poster is hidden at once.
        screen.backdrop.animate().alpha(0.55f).setDuration(180)
            .start()
        screen.poster.alpha = 0f
    }
}
