package com.cysafen.player.common.models

/**
 * Gson model of the player_api.php login reply (no action). Every field is nullable because
 * panels omit or null them; numbers the panel sends as text stay Strings.
 */
data class LoginResponse(
    val user_info: UserInfo? = null,
    val server_info: ServerInfo? = null,
) {
    data class UserInfo(
        val username: String? = null,
        val password: String? = null,
        val message: String? = null,
        val auth: Int? = null,
        val status: String? = null,
        /** Expiry in epoch seconds as text; null when unlimited. */
        val exp_date: String? = null,
        val is_trial: String? = null,
        val active_cons: String? = null,
        val created_at: String? = null,
        val max_connections: String? = null,
        val allowed_output_formats: List<String>? = null,
    )

    data class ServerInfo(
        val url: String? = null,
        val port: String? = null,
        val https_port: String? = null,
        val server_protocol: String? = null,
        val rtmp_port: String? = null,
        val timezone: String? = null,
        val timestamp_now: Long? = null,
        val time_now: String? = null,
    )
}
