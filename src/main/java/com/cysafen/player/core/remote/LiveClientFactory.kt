/*
 * Builds an OkHttp client with an 8-second connect timeout; a read timeout of 0 disables read
 * timeouts for long-lived connections, while 15-second pings check the link.
 */
package com.cysafen.player.core.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object LiveClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
}
