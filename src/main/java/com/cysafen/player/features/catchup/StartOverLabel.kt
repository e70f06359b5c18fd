/*
 * Supplies the fixed text "Start over" as a no-argument string function.
 */
package com.cysafen.player.features.catchup

internal object StartOverLabel : () -> String {
    override fun invoke(): String = "Start over"
}
