/*
 * Adapts ColorUtils.blendARGB as a function value: fraction 0 gives c1, 1 gives c2.
 */
package com.cysafen.player.features.dashboard.home

import androidx.core.graphics.ColorUtils

/** Function reference to [ColorUtils.blendARGB]. */
internal object BlendColors : (Int, Int, Float) -> Int {
    override fun invoke(c1: Int, c2: Int, f: Float) = ColorUtils.blendARGB(c1, c2, f)
}
