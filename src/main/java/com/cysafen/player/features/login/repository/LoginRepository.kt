/*
 * Trims the server address to a base URL, then sends the username and password through the API
 * client built for it.
 */
package com.cysafen.player.features.login.repository

import com.cysafen.player.common.models.LoginResponse
import com.cysafen.player.core.api.ApiClient
import retrofit2.Response

class LoginRepository {
    suspend fun login(server: String, username: String, password: String): Response<LoginResponse> {
        val base = server.trim().trimEnd('/') + "/"
        return ApiClient.get(base).login(username, password)
    }
}
