/*
 * Supplies the fixed text "About" as a no-argument string function.
 */
package com.cysafen.player.features.catchup

internal object AboutLabel : () -> String {
    override fun invoke(): String = "About"
}
