package com.cysafen.player.features.live.repository

/**
 * Reports the outcome and progress (percent) of a catalogue sync.
 */
interface SyncCallback {
    fun onSuccess()
    fun onError(message: String)
    fun onProgress(percent: Int)
}
