/*
 * Copies every completed text edit into the overlay's query, whether or not the field has focus.
 */
package com.cysafen.player.features.search

import android.text.Editable
import android.text.TextWatcher

internal class QueryTextWatcher(private val overlay: SearchOverlay) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is passed on as an empty query.
        with(overlay) { setQuery(s?.toString() ?: "", true) }
    }
}
