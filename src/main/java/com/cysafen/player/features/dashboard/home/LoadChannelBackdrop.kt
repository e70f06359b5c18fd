package com.cysafen.player.features.dashboard.home

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import org.json.JSONObject

/**
 * Loads a channel's artwork backdrop into [pic]; once it shows, the
 * fallback name is hidden and the logo moves into a small chip.
 */
internal class LoadChannelBackdrop(
    private val pic: ImageView,
    private val screen: HomeScreen,
    private val fallbackName: TextView,
    private val logo: ImageView,
) : (String, JSONObject) -> Unit {
    override fun invoke(title: String, art: JSONObject) {
        // With no backdrop nothing loads, and the fallback name and logo stay as laid out.
        val raw = art.optString("backdrop"); if (raw.isBlank()) return
        // Use the smaller w500 rendition of the backdrop
        val small = raw.replace("/w1280/", "/w500/")
        val loader = Coil.imageLoader(pic.context)
        val req = ImageRequest.Builder(pic.context).data(small).target(pic)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}
                // On failure the image, fallback name and logo are left untouched.
                override fun onError(request: ImageRequest, result: ErrorResult) { /* keep neutral art */ }
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    screen.alignArtworkTop(pic)
                    // The fallback name is hidden only once artwork has actually loaded.
                    pic.alpha = 1f; fallbackName.visibility = View.GONE
                    // Move the logo into a bottom-left chip on a dark backing
                    logo.layoutParams = FrameLayout.LayoutParams(screen.dp(58), screen.dp(24), Gravity.START or Gravity.BOTTOM)
                        .apply { setMargins(screen.dp(8), 0, 0, screen.dp(8)) }
                    logo.setPadding(screen.dp(5), screen.dp(3), screen.dp(5), screen.dp(3))
                    // Alpha 0xC0 is 192/255, about 75% opaque. bringToFront keeps the chip drawn
                    // above the backdrop.
                    logo.background = screen.shape(0xC00B1118.toInt(), 3f); logo.bringToFront()
                }
            }).build()
        loader.enqueue(req)
    }
}
