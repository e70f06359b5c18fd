package com.cysafen.player.features.livetv

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.cysafen.player.core.database.entity.ChannelEntity

// Artwork loaded while the hero still shows this channel and title: align it
// to the top, dim the backdrop and fade the poster out.
internal class HeroArtworkListener(
    private val activity: LiveTvActivity,
    private val ch: ChannelEntity,
    private val title: String,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {}
    override fun onCancel(request: ImageRequest) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // No hero is shown any more, so the views are left alone.
        val current = activity.heroCh ?: return
        // The result is stale because the hero moved to another channel or title while loading.
        if (current.streamId != ch.streamId || activity.heroArtFor != title) return
        activity.alignArtworkTop()
        // Both animations run 180 ms, so the dim and the fade finish together.
        activity.backdrop.animate().alpha(0.55f).setDuration(180).start()
        activity.poster.animate().alpha(0f).setDuration(180).start()
    }
}
