package com.cysafen.player.features.catchup

import android.view.View
import android.widget.ImageView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import org.json.JSONObject

/**
 * Loads a card's backdrop into [pic] with a Coil crossfade; on success it fades in, [logo] is
 * hidden and [badge] shown. Failures leave the logo in place.
 */
internal class CatchupCardBackdrop(
    private val pic: ImageView,
    private val logo: ImageView,
    private val badge: ImageView,
) : (JSONObject) -> Unit {
    override fun invoke(art: JSONObject) {
        // A missing or blank backdrop returns before any request, so the logo stays and the badge
        // is left untouched.
        val url = art.optString("backdrop").takeIf { it.isNotBlank() } ?: return
        // Request the w500 size instead of w1280.
        val sized = url.replace("/w1280/", "/w500/")
        // A URL without "/w1280/" is requested unchanged.
        Coil.imageLoader(pic.context).enqueue(ImageRequest.Builder(pic.context).data(sized)
            .crossfade(true).target(pic)
            .listener(object : ImageRequest.Listener {
                override fun onSuccess(r: ImageRequest, result: SuccessResult) {
                    // Fades from pic's current alpha to 1 over 350 ms.
                    pic.animate().alpha(1f).setDuration(350).start()
                    logo.visibility = View.GONE; badge.visibility = View.VISIBLE
                }
                // A failed load changes no view, so the logo stays visible.
                override fun onError(r: ImageRequest, result: ErrorResult) {}
            }).build())
    }
}
