package com.cysafen.player.core.remote

/**
 * A no-op onCancellation handler passed when resuming a PixelCopy continuation with its result.
 */
internal object CopyCancelHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable): Unit = Unit
}
