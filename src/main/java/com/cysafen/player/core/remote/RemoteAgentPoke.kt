package com.cysafen.player.core.remote

/** Reads the file again right now. */
suspend fun RemoteAgent.readCommandsNow() {
    // Does nothing once file is null, for example after a 404.
    file?.let { read(it) }
}
