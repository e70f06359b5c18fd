package com.cysafen.player.features.catchup

private object StartOverLabel : () -> String {
    /**
     * Fixed label, supplied through the () -> String function type.
     */
    override fun invoke(): String = "Start over"
}
