/*
 * Pushes edits into the overlay query only while the field has focus, so text set on an unfocused
 * field is ignored.
 */
package com.cysafen.player.features.search

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class FocusedQueryWatcher(
    private val editText: EditText,
    private val overlay: SearchOverlay
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (editText.hasFocus()) {
            // A null Editable is passed on as an empty query.
            with(overlay) { setQuery(s?.toString() ?: "", true) }
        }
    }
}
