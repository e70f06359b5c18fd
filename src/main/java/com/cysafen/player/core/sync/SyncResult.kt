/*
 * Outcome of a sync: success, or an error message with optional cause.
 */
package com.cysafen.player.core.sync

sealed class SyncResult {
    data object Success : SyncResult()
    data class Error(val message: String, val throwable: Throwable? = null) : SyncResult()
}
