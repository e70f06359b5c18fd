/*
 * One chat message, with optional text, time, choices and channel recommendations.
 */
package com.cysafen.player.common.models

data class AiMessage(
    val id: Int,
    val from: String,
    val text: String?,
    val time: Long?,
    val choices: List<String>?,
    val channels: List<AiChannel>? = null
) {
    /**
     * True only when the sender is exactly "bot", case-sensitive.
     */
    val fromBot: Boolean get() = from == "bot"
}
