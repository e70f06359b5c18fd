package com.cysafen.player.features.catchup

/**
 * Action that does nothing, for places that require a callback.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
