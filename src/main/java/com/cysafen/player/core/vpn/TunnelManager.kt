// STAND-IN: the VPN tunnel is a device host (the system VpnService with the provider's tunnel
// profile), which this build does not contain. This plain stand-in only keeps the tunnel's state
// in memory so the callers' flow (bring the tunnel down when the app goes to the background) runs.
package com.cysafen.player.core.vpn

import android.content.Context

/** Stand-in for the device's VPN tunnel (see the note at the top of this file). */
object TunnelManager {

    /** Whether the tunnel is up. */
    @Volatile var isUp = false
        private set

    /** Takes the tunnel down; does nothing when it is already down. */
    suspend fun bringDown(c: Context) {
        isUp = false
    }
}
