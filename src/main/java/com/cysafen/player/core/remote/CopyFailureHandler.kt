package com.cysafen.player.core.remote

/**
 * A no-op onCancellation handler used when a failed copy request resumes with -1.
 */
internal object CopyFailureHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable): Unit = Unit
}
