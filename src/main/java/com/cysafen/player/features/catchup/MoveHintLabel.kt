/*
 * Supplies a fixed on-screen hint for moving with the LEFT and RIGHT keys.
 */
package com.cysafen.player.features.catchup

internal object MoveHintLabel : () -> String {
    override fun invoke(): String = "Move to any point \u00b7 LEFT / RIGHT, then wait"
}
