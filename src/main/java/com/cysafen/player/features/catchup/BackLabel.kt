/*
 * Supplies the fixed text "Back" as a no-argument string function.
 */
package com.cysafen.player.features.catchup

internal object BackLabel : () -> String {
    override fun invoke(): String = "Back"
}
