// STAND-IN: the VPN tunnel is a device host (the system VpnService with the provider's tunnel
// profile), which this build does not contain. Nothing here can bring a tunnel up, so taking it
// down has nothing to do; the callers' flow (down when the app goes to the background) still runs.
package com.cysafen.player.core.vpn

import android.content.Context

/** Stand-in for the device's VPN tunnel (see the note at the top of this file). */
object TunnelManager {

    /** Takes the tunnel down. */
    suspend fun bringDown(c: Context) {}
}
