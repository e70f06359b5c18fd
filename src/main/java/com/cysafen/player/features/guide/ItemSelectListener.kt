package com.cysafen.player.features.guide

/** Adapter click -> the chosen action. */
internal class ItemSelectListener(private val items: List<Pair<String, () -> Unit>>) : (Int) -> Unit {
    /**
     * An index outside items throws, so positions must match the list.
     */
    override fun invoke(which: Int) { items[which].second() }
}
