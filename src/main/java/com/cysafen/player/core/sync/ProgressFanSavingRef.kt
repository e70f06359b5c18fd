/*
 * Function object that forwards each percent to the ProgressFan's saving method.
 */
package com.cysafen.player.core.sync

internal class ProgressFanSavingRef(
    private val receiver: SyncManager.ProgressFan,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        receiver.saving(percent)
    }
}
