/*
 * Builds Retrofit services that parse player_api.php replies into LoginResponse with Gson and
 * share ServerApi's OkHttp client and its timeouts. Callers fetch a service by base URL, then call
 * login.
 */
package com.cysafen.player.core.api

import com.cysafen.player.common.models.LoginResponse
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit access to a panel's player_api.php; one service per base URL ("http://host:port/").
 */
object ApiClient {
    private val services = HashMap<String, PanelService>()

    /**
     * Locking on the map means concurrent first calls for one URL build only one service. Retrofit
     * rejects a base URL that does not end in a slash.
     */
    fun get(baseUrl: String): PanelService = synchronized(services) {
        services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(ServerApi.client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PanelService::class.java)
        }
    }

    interface PanelService {
        /** The login reply (user_info). */
        @GET("player_api.php")
        suspend fun login(@Query("username") username: String, @Query("password") password: String): Response<LoginResponse>
    }
}
