package com.cysafen.player.features.dashboard.home

// Applies niceName to every "/"-separated part and joins them back with "/".
internal object NiceNamePart : (String) -> CharSequence {
    /**
     * Example: "NEWS/SPORTS" gives "News/Sports"; empty parts between slashes survive.
     */
    override fun invoke(w: String) = w.split("/").joinToString("/") { it.niceName() }
}
