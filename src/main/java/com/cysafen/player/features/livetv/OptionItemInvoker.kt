/*
 * Runs the action paired with the option at the chosen index.
 */
package com.cysafen.player.features.livetv

internal class OptionItemInvoker(
    private val items: List<Pair<String, () -> Unit>>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        items[i].second()
    }
}
