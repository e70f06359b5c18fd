package com.cysafen.player.features.catchup

/**
 * Set-cases a word token for display ("DOCTOR" -> "Doctor"). Short labels of at most
 * three characters without lowercase letters (US, NBA, 4K) pass through unchanged.
 */
internal object NiceName : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence =
        if (w.length <= 3 && w.all { it.isUpperCase() || !it.isLetter() })
            w else w.lowercase().replaceFirstChar { it.uppercase() }
}
