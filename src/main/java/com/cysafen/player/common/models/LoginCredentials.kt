/*
 * Groups the server, username and password together as one value for a login.
 */
package com.cysafen.player.common.models

data class LoginCredentials(
    val server: String,
    val username: String,
    val password: String
)
