package com.cysafen.player.features.livetv

/** Title-cases a word; words of up to three characters with no lowercase letter are kept as they are. */
internal object NiceNameFunction : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence {
        // "HD" stays "HD", while "NEWS" becomes "News".
        return if (w.length <= 3 && w.all { it.isUpperCase() || !it.isLetter() }) w
        else w.lowercase().replaceFirstChar { it.uppercase() }
    }
}
