/*
 * Poll reply carrying result and online flags, a state string and any messages.
 */
package com.cysafen.player.common.models

data class AiPollResponse(
    val result: Boolean,
    val online: Boolean,
    val state: String?,
    val messages: List<AiMessage>?
)
