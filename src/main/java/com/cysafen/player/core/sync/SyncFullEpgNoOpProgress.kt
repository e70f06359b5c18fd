/*
 * Progress callback that discards every percent passed to it.
 */
package com.cysafen.player.core.sync

internal object SyncFullEpgNoOpProgress : (Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") percent: Int) = Unit
}
