/*
 * Title-cases a word unless it has at most three characters and no lowercase letters.
 */
package com.cysafen.player.features.guide

/** "CHD"->"CHD", "AFRICA"->"Africa". */
internal object NiceName : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence = if (w.length <= 3 && w.all { it.isUpperCase() || !it.isLetter() }) w
        else w.lowercase().replaceFirstChar { it.uppercase() }
}
