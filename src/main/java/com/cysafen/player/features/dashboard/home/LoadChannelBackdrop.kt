package com.cysafen.player.features.dashboard.home

import android.view.Gravity
import android.widget.FrameLayout

/**
 * Loads a channel's artwork backdrop into [pic]; once it shows, the
 * fallback name is hidden and the logo moves into a small chip.
 */
internal class LoadChannelBackdrop(
    private val pic: android.widget.ImageView,
    private val screen: HomeScreen,
    private val fallbackName: android.widget.TextView,
    private val logo: android.widget.ImageView,
) : kotlin.Function2<String, org.json.JSONObject, Unit> {
    override fun invoke(_t: String, a: org.json.JSONObject) {
        // With no backdrop nothing loads, and the fallback name and logo stay as laid out.
        val raw = a.optString("backdrop"); if (raw.isBlank()) return
        // Use the smaller w500 rendition of the backdrop
        val big = raw.replace("/w1280/", "/w500/")
        val loader = coil.Coil.imageLoader(pic.context)
        val req = coil.request.ImageRequest.Builder(pic.context).data(big).target(pic)
            .listener(object : coil.request.ImageRequest.Listener {
                override fun onStart(request: coil.request.ImageRequest) {}
                // On failure the image, fallback name and logo are left untouched.
                override fun onError(request: coil.request.ImageRequest, result: coil.request.ErrorResult) { /* keep neutral art */ }
                override fun onSuccess(request: coil.request.ImageRequest, result: coil.request.SuccessResult) {
                    screen.alignArtworkTop(pic)
                    // The fallback name is hidden only once artwork has actually loaded.
                    pic.alpha = 1f; fallbackName.visibility = android.view.View.GONE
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
