// STAND-IN: the real billing service is not part of this build. This panel only shows the invoice
// and its pay_url (as text and QR code) so the customer can pay on the website; it never detects a
// payment and never calls the onPaid callback, so nothing here ever counts as paid.
package com.cysafen.player.features.account

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.cysafen.player.core.ui.Money
import com.cysafen.player.features.login.LoginSheet
import org.json.JSONObject

/** Shows an invoice to pay on the website. */
class BillingPanel(private val act: AppCompatActivity, private val density: Float) {
    private var onPaid: (() -> Unit)? = null

    /** Kept for the screen that opened the panel; this stand-in never calls it. */
    fun setOnPaid(cb: (() -> Unit)?) { onPaid = cb }

    fun pay(invoice: JSONObject) {
        val sheet = LoginSheet(act, 560)
        val cents = if (invoice.has("due_cents")) invoice.optInt("due_cents") else invoice.optInt("total_cents")
        sheet.title("Pay " + Money.of(cents, invoice.optString("currency")))
        sheet.text(listOf("Invoice " + invoice.optString("number"), invoice.optString("title"))
            .filter { it.isNotBlank() && it != "Invoice " }.joinToString("  ·  "), margin = 10)
        val url = invoice.optString("pay_url")
        if (url.startsWith("http")) {
            sheet.text("Scan the code with your phone, or open this address, to pay:", margin = 10)
            val size = (196 * density).toInt()
            sheet.body.addView(ImageView(act).apply {
                setImageBitmap(LoginSheet.qr(url))
                setBackgroundColor(android.graphics.Color.WHITE)
                setPadding((9 * density).toInt(), (9 * density).toInt(), (9 * density).toInt(), (9 * density).toInt())
                contentDescription = url
            }, LinearLayout.LayoutParams(size, size).apply { bottomMargin = (10 * density).toInt() })
            sheet.text(url, color = "#F2F3F5", margin = 6)
        } else sheet.text("This invoice cannot be paid on this TV.", margin = 6)
        sheet.button("Close", secondary = false, topMargin = 16).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }
}
