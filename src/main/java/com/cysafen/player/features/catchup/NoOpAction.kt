/*
 * A no-argument action that does nothing, for places that require a callback.
 */
package com.cysafen.player.features.catchup

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
