package com.cysafen.player.core.ui

import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision
import com.cysafen.player.R
import com.cysafen.player.core.install.Install

/**
 * Shows the install's logo ([Install.logo]) in an [ImageView]. The bundled wordmark
 * (R.drawable.app_logo_wide) is used when no logo URL is set or the logo fails to load.
 */
object BrandLogo {

    fun show(v: ImageView, onLogo: () -> Unit = {}) {
        val url = Install.logo
        // onLogo is never called on this path, even though the bundled wordmark is shown.
        if (url.isEmpty()) {                          // no white-label logo -> fixed brand
            v.setImageResource(R.drawable.app_logo_wide)
            return
        }
        // When the name equals this literal, the view keeps whatever content description it
        // already had.
        if (Install.name != "Example Brand") v.contentDescription = Install.name
        Coil.imageLoader(v.context).enqueue(
            ImageRequest.Builder(v.context)
                .data(url)
                .target(v)
                .crossfade(false)                     // logo pops in, no alpha blend
                .placeholder(null)
                .error(R.drawable.app_logo_wide)      // logo missing/failed -> the fixed brand
                .size(1024, 1024)                     // decode the logo at high resolution
                .precision(Precision.INEXACT)         // fit the box rather than fill it
                // onLogo fires whenever a logo was provided AND loaded, so the caller can reveal
                // a wordmark that is hidden by default.
                .listener(object : ImageRequest.Listener {
                    // Only a successful load calls onLogo; when the error drawable is shown
                    // instead, onLogo is not called.
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) = onLogo()
                })
                .build()
        )
    }
}
