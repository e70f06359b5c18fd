/*
 * Wraps a PixelCopy request that copies a SurfaceView's current content into the given bitmap,
 * with the callback delivered on HelpSession.shots.
 */
package com.cysafen.player.core.remote

import android.graphics.Bitmap
import android.view.PixelCopy
import android.view.SurfaceView

internal class SurfaceCopy(
    private val sv: SurfaceView,
    private val vb: Bitmap,
) : (PixelCopy.OnPixelCopyFinishedListener) -> Unit {
    override fun invoke(listener: PixelCopy.OnPixelCopyFinishedListener) {
        PixelCopy.request(sv, vb, listener, HelpSession.shots)
    }
}
