package com.cysafen.player.core.remote

import android.view.PixelCopy
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

// Runs the PixelCopy request on the shot thread and waits for its result; -1 if the request throws.
internal suspend fun copyPixels(
    request: (PixelCopy.OnPixelCopyFinishedListener) -> Unit,
): Int = withContext(HelpSession.shotThread) {
    // A request that throws never calls the listener, so resume with -1 here or the caller would
    // wait forever.
    suspendCancellableCoroutine { cont ->
        runCatching { request(CopyResultListener(cont)) }
            .onFailure { if (cont.isActive) cont.resume(-1, CopyFailureHandler) }
    }
}
