package com.cysafen.player.common.models

/**
 * Gson model of the player_api.php login reply (no action), with the fields the app reads. Every
 * field is nullable because panels omit or null them; numbers the panel sends as text stay Strings.
 */
data class LoginResponse(
    val user_info: UserInfo? = null,
) {
    data class UserInfo(
        val auth: Int? = null,
        val status: String? = null,
        /** Expiry in epoch seconds as text; null when unlimited. */
        val exp_date: String? = null,
        val is_trial: String? = null,
        val active_cons: String? = null,
        val max_connections: String? = null,
    )
}
