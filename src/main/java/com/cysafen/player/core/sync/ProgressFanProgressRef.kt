/*
 * Function object that forwards each percent to the ProgressFan's progress method.
 */
package com.cysafen.player.core.sync

internal class ProgressFanProgressRef(
    private val receiver: SyncManager.ProgressFan,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        receiver.progress(percent)
    }
}
