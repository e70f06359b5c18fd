/*
 * Wraps a PixelCopy request that copies the activity's whole window into the given bitmap, with
 * the callback delivered on HelpSession.shots.
 */
package com.cysafen.player.core.remote

import android.app.Activity
import android.graphics.Bitmap
import android.view.PixelCopy

internal class AppScreenCopy(
    private val act: Activity,
    private val bmp: Bitmap,
) : (PixelCopy.OnPixelCopyFinishedListener) -> Unit {
    override fun invoke(listener: PixelCopy.OnPixelCopyFinishedListener) {
        PixelCopy.request(act.window, bmp, listener, HelpSession.shots)
    }
}
