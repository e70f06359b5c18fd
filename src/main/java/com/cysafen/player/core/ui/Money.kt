/*
 * Formats cent amounts as locale currency text and turns day counts into period wording, treating
 * zero, negative or 360-plus days as a year.
 */
package com.cysafen.player.core.ui

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Locale-formatted money amounts. */
internal object Money {
    fun of(cents: Int, currency: String): String {
        val code = currency.trim().uppercase(Locale.US).ifBlank { "USD" }
        // Unknown codes make Currency.getInstance throw, so 1999 with "XYZ" falls back to "XYZ
        // 19.99".
        return runCatching {
            NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
                this.currency = Currency.getInstance(code)
            }.format(cents / 100.0)
        }.getOrElse { "$code ${"%.2f".format(Locale.US, cents / 100.0)}" }
    }

    fun per(days: Int): String = if (days <= 0 || days >= 360) "a year" else "every $days days"
    fun span(days: Int): String =
        if (days <= 0 || days >= 360) "one year" else "$days days"
}
