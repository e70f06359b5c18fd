package com.cysafen.player.features.player.multiview

// Runs the action of the picked menu item.
internal class WindowMenuRun(private val items: List<Pair<String, () -> Unit>>) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // which indexes items directly; an out-of-range index throws.
        items[which].second()
    }
}
