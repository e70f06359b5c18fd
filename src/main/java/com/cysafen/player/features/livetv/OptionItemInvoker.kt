package com.cysafen.player.features.livetv

private class OptionItemInvoker(
    private val items: List<Pair<String, () -> Unit>>,
) : (index: Int) -> Unit {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) {
        items[i].second()
    }
}
