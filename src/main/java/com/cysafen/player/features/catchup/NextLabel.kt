package com.cysafen.player.features.catchup

private object NextLabel : () -> String {
    /**
     * Fixed label, supplied through the () -> String function type.
     */
    override fun invoke(): String = "Next"
}
