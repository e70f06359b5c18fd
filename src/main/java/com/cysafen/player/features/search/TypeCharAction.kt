/*
 * Appends the one stored character to the overlay query through its type method.
 */
package com.cysafen.player.features.search

internal class TypeCharAction(
    private val overlay: SearchOverlay,
    private val c: Char
) : () -> Unit {
    override fun invoke() {
        overlay.type(c.toString())
    }
}
