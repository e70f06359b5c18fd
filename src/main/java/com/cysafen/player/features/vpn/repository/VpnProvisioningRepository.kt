package com.cysafen.player.features.vpn.repository

import com.cysafen.player.core.preferences.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** The VPN slot the provider's server provisions for this login. */
class VpnProvisioningRepository(private val pm: PreferenceManager) {

    /**
     * Gives the slot back (support action `vpn_release`), so it does not count while the app is
     * in the background. Throws when the server cannot be reached.
     */
    suspend fun release() = withContext(Dispatchers.IO) {
        val base = PreferenceManager.SERVER_URL
        if (base.isBlank() || !pm.isLoggedIn()) return@withContext
        val body = FormBody.Builder()
            .add("action", "vpn_release")
            .add("username", pm.getUsername().orEmpty())
            .add("password", pm.getPassword().orEmpty())
            .build()
        client.newCall(Request.Builder().url("$base/support_api.php").post(body).build())
            .execute().close()
    }

    private companion object {
        val client = OkHttpClient()
    }
}
