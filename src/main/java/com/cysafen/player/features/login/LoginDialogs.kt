/*
 * Builds three modal login sheets. Each one creates a LoginSheet, fills its body with title, text,
 * row and button helpers, and then calls show. The saved-accounts sheet rebuilds its whole body
 * whenever an entry is removed, so the rows and focus follow the stored list. The phone sheet
 * subscribes to the TvCodePanel code callback, redraws on the UI thread, and clears the callback
 * when the dialog is dismissed. The provider sheet reads optional JSON fields and leaves out blank
 * ones.
 */
package com.cysafen.player.features.login

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cysafen.player.core.remote.TvCodePanel
import com.cysafen.player.features.dashboard.home.HomeFont

import org.json.JSONObject

object LoginDialogs {

    /** "Saved devices": lists remembered accounts; a row is only used after an explicit tap. */
    fun savedAccounts(act: AppCompatActivity, onPick: (SavedAccounts.Account) -> Unit) {
        val sheet = LoginSheet(act, 520)
        // render clears the body and redraws everything from SavedAccounts on each call. Because
        // of that, calling it again after a removal does not duplicate the title or the text.
        fun render() {
            sheet.body.removeAllViews()
            sheet.title(sheet.t("saved_title"))
            val list = SavedAccounts.list(act)
            sheet.text(sheet.t(if (list.isEmpty()) "saved_none" else "saved_text"))
            var first: View? = null
            list.forEach { a ->
                val d = ((System.currentTimeMillis() - a.at) / 86_400_000L).toInt()
                val ago = if (d <= 0) sheet.t("today") else String.format(sheet.t("days_ago"), d)
                val remove = TextView(act).apply {
                    text = sheet.t("saved_remove")
                    textSize = 12.5f
                    setTypeface(HomeFont.of(act, 700))
                    setTextColor(Color.parseColor("#FFB4B9"))
                    isFocusable = true
                    isClickable = true
                    setPadding(sheet.px(12), sheet.px(7), sheet.px(12), sheet.px(7))
                    background = GradientDrawable().apply {
                        cornerRadius = 10 * act.resources.displayMetrics.density
                        setColor(0x26E5484D)
                    }
                    onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                        v.alpha = if (focused) 1f else 0.85f
                        v.scaleX = if (focused) 1.08f else 1f
                        v.scaleY = if (focused) 1.08f else 1f
                    }
                    // The tap removes the account from storage first and then redraws the sheet,
                    // so the removed row disappears at once without picking that account.
                    setOnClickListener {
                        SavedAccounts.remove(act, a.username)
                        render()
                    }
                    contentDescription = sheet.t("saved_remove") + " " + a.username
                }
                // When the stored password is blank, a password marker is appended to the
                // subtitle.
                val row = sheet.row(a.username, String.format(sheet.t("saved_last"), ago) + if (a.password.isBlank()) "  ·  ${sheet.t("password")} ?" else "", trailing = remove)
                // Keeps the first account row so it can receive initial focus.
                if (first == null) first = row
                row.setOnClickListener { sheet.dismiss(); onPick(a) }
            }
            // The back button gets the secondary style only when there are no accounts. Focus goes
            // to the first account row; with no rows, it goes to the last body child, which is
            // this button.
            sheet.button(sheet.t("back"), secondary = list.isEmpty(), topMargin = 18).setOnClickListener { sheet.dismiss() }
            (first ?: sheet.body.getChildAt(sheet.body.childCount - 1))?.requestFocus()
        }
        render()
        sheet.show()
    }

    /**
     * "Sign in with phone": shows the panel's QR code and pairing code, refreshed while the sheet is open.
     */
    fun phone(act: AppCompatActivity, panel: TvCodePanel): LoginSheet {
        val sheet = LoginSheet(act, 720)
        sheet.title(sheet.t("phone_title"))
        sheet.text(sheet.t("phone_text"), margin = 16)
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // QR part
        val qr = ImageView(act).apply {
            setPadding(sheet.px(9), sheet.px(9), sheet.px(9), sheet.px(9))
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 14 * act.resources.displayMetrics.density }
            contentDescription = sheet.t("phone_title")
        }
        row.addView(qr, LinearLayout.LayoutParams(sheet.px(196), sheet.px(196)))
        // code part
        val code = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        // Each call appends a styled TextView to the code column, so the label, code and wait
        // lines stack in the order they are called.
        fun word(txt: String, color: String, size: Float, weight: Int, topMargin: Int): TextView {
            val tv = TextView(act).apply {
                text = txt; textSize = size; setTextColor(Color.parseColor(color)); setTypeface(HomeFont.of(act, weight))
                setLineSpacing(0f, 1.2f); includeFontPadding = false
            }
            code.addView(tv, sheet.lp(topMargin)); return tv
        }
        word(sheet.t("phone_code"), "#A1AFBA", 14f, 500, 10)
        val codeText = word("······", "#FFFFFF", 40f, 800, 8).apply { letterSpacing = 0.18f }
        val wait = word(sheet.t("phone_wait"), "#7D8492", 13f, 500, 0)
        row.addView(code, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = sheet.px(28) })
        sheet.body.addView(row, sheet.lp(4))

        fun render(c: String, url: String) {
            // A six-character code is split into two groups, so "123456" shows as "123 456"; any
            // other length shows the dot placeholder. The content description puts a space between
            // characters so each one is read separately.
            codeText.text = if (c.length == 6) c.substring(0, 3) + " " + c.substring(3) else "······"
            codeText.contentDescription = c.toCharArray().joinToString(" ")
            // A blank URL clears the QR image instead of encoding an empty string.
            qr.setImageBitmap(if (url.isNotBlank()) LoginSheet.qr(url) else null)
        }
        render(panel.code, panel.url)
        // The panel may call back off the main thread, so view updates go through runOnUiThread.
        panel.onCode = { c, url -> act.runOnUiThread { render(c, url) } }   // panel code refresh

        // clear code listener on dismiss.
        sheet.dialog.setOnDismissListener { panel.onCode = null }

        sheet.button(sheet.t("close"), secondary = false, topMargin = 16).apply {
            setOnClickListener { sheet.dismiss() }
            // Focus is requested in a posted runnable, so it runs after the button is attached.
            post { requestFocus() }
        }
        sheet.show()
        wait.alpha = 0.9f
        // The sheet is returned so the caller can dismiss it.
        return sheet
    }

    /** "Your provider": shows the provider's support contacts. */
    fun provider(act: AppCompatActivity, p: JSONObject) {
        val sheet = LoginSheet(act, 560)
        // A missing or blank name falls back to a generic phrase.
        val name = p.optString("name").ifBlank { "your provider" }
        sheet.title(sheet.t("provider_title"))
        sheet.text(String.format(sheet.t("provider_text"), name))
        fun line(label: String, value: String?) {
            // optString returns an empty string for missing keys, so absent fields add no line.
            if (value.isNullOrBlank()) return
            val tv = TextView(act).apply {
                val span = SpannableString("$label  $value")
                // Only the label characters are colored grey; the value keeps the view's text
                // color.
                span.setSpan(ForegroundColorSpan(Color.parseColor("#A1AFBA")), 0, label.length, 0)
                text = span; textSize = 16f; setTextColor(Color.parseColor("#F2F3F5"))
                setTypeface(HomeFont.of(act, 700)); includeFontPadding = false
            }
            sheet.body.addView(tv, sheet.lp(8))
        }
        line(sheet.t("provider_email"), p.optString("email"))
        line(sheet.t("provider_hours"), p.optString("hours"))
        // The note is added only when present, with extra top padding to separate it from the
        // contact lines.
        if (p.optString("note").isNotBlank()) sheet.text(p.optString("note"), margin = 6).apply { setPadding(0, sheet.px(6), 0, 0) }
        val ok = sheet.button(sheet.t("ok"), secondary = true, topMargin = 16)
        ok.setOnClickListener { sheet.dismiss() }
        // The OK button gets focus once it is attached.
        ok.post { ok.requestFocus() }
        sheet.show()
    }
}
