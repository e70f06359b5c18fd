/*
 * Runs the action paired with the chosen position; out-of-range positions throw.
 */
package com.cysafen.player.features.sports

class OptionChooser(private val items: List<Pair<String, () -> Unit>>) : (Int) -> Unit {
    override fun invoke(position: Int) { items[position].second.invoke() }
}
