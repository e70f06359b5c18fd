/*
 * Resumes the waiting coroutine with PixelCopy's result code, skipping the resume when that
 * continuation is already cancelled or resumed.
 */
package com.cysafen.player.core.remote

import android.view.PixelCopy
import kotlinx.coroutines.CancellableContinuation

internal class CopyResultListener(
    private val cont: CancellableContinuation<Int>,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        if (cont.isActive) cont.resume(copyResult, CopyCancelHandler)
    }
}
