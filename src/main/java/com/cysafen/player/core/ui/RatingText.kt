package com.cysafen.player.core.ui

import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

/**
 * Appends the rating to a meta line as "  ·  ★ 7.2", or shows a bare "★ 7.2" when the line
 * is otherwise empty. Any rating added earlier is replaced.
 */
object RatingText {
    private val TAIL = Regex("\\s+·\\s+★ [0-9.]+$")
    private val ONLY = Regex("^★ [0-9.]+$")

    fun apply(meta: TextView, art: JSONObject?) {
        // Both rating forms are stripped first, so repeated calls never stack stars.
        val text = meta.text.toString()
            .replace(TAIL, "")
            .replace(ONLY, "")
        // A missing, zero or negative rating leaves the line with no star.
        val rating = art?.optDouble("rating", 0.0) ?: 0.0
        val next = if (rating > 0.0) {
            val star = "★ ${"%.1f".format(Locale.US, rating)}"
            if (text.isBlank()) star else "$text  ·  $star"
        } else {
            text
        }
        meta.text = next
    }
}
