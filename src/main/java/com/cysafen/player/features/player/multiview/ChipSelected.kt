package com.cysafen.player.features.player.multiview

// Whether chip i is the picker's current target slot.
internal class ChipSelected(private val i: Int, private val picker: MultiViewPicker) : () -> Boolean {
    /**
     * Reads picker.target on each call, so later target changes are seen.
     */
    override fun invoke(): Boolean = i == picker.target
}
