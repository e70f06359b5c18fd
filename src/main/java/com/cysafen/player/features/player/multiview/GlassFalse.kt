package com.cysafen.player.features.player.multiview

// The picker's glass flag is always off.
internal object GlassFalse : () -> Boolean {
    /**
     * One shared instance is enough because it holds no state.
     */
    override fun invoke(): Boolean = false
}
