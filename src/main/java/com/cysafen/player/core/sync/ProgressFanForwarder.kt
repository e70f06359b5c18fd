/*
 * Adapts a progress fan to a plain callback, forwarding each percentage.
 */
package com.cysafen.player.core.sync

internal class ProgressFanForwarder(
    private val fan: SyncManager.ProgressFan,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = fan.progress(pct)
}
