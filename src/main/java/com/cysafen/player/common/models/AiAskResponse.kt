/*
 * Reply to an AI question: result and online flags plus an optional message.
 */
package com.cysafen.player.common.models

data class AiAskResponse(
    val result: Boolean,
    val online: Boolean,
    val message: AiMessage?
)
