package com.cysafen.player.features.dashboard.home

// Tidies one name part for display: parts longer than 4 characters without any digit are lowercased and
// get a capital first letter; short parts and parts containing a digit are kept verbatim.
internal fun String.niceName(): String {
    if (length <= 4 || any { it.isDigit() }) return this
    // Example: "SPORTS" becomes "Sports"; "HD" and "BBC1" stay unchanged.
    return lowercase().replaceFirstChar { it.uppercase() }
}
