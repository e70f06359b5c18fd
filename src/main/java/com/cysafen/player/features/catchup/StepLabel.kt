/*
 * Builds "Forward " or "Back " plus the activity's step name, read fresh on each call.
 */
package com.cysafen.player.features.catchup

internal class StepLabel(
    private val forward: Boolean,
    private val activity: CatchupPlayerActivity,
) : () -> String {
    override fun invoke(): String = (if (forward) "Forward " else "Back ") + activity.stepName()
}
