package com.cysafen.player.features.player.multiview

import android.widget.LinearLayout

// Reports whether the category row is selected.
internal class CatSelected(private val layout: LinearLayout) : () -> Boolean {
    /**
     * Reads the selected state at call time, not at construction.
     */
    override fun invoke(): Boolean = layout.isSelected
}
