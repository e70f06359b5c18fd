package com.cysafen.player.common.models

/** A channel recommendation attached to an AI message. */
data class AiChannel(
    val id: Int,
    val name: String?,
    val info: String?
)
