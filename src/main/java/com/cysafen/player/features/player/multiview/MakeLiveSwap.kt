package com.cysafen.player.features.player.multiview

// Swaps the slot with the entry picked from liveNow.
internal class MakeLiveSwap(
    private val liveNow: List<Int>,
    private val activity: MultiViewActivity,
    private val slot: Int
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // idx is a position in liveNow; that entry is passed on.
        MultiViewActivity.makeLiveSwap(activity, slot, liveNow[idx])
    }
}
