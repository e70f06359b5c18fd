/*
 * Builds a fullscreen dialog that holds a scrollable card, plus builder methods that each create
 * one view and append it to the card's vertical body, in the order they are called. Callers
 * construct a sheet, add a title, texts, buttons and rows, then call show(). Once the views are
 * laid out, show() puts focus on the first clickable, enabled view so the D-pad works at once. All
 * sizes pass through px(), which scales dp by the display density. The companion's qr turns a
 * string into a black-and-white bitmap.
 */
package com.cysafen.player.features.login

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.cysafen.player.R
import com.cysafen.player.core.base.xcImmersive
import com.cysafen.player.core.ui.XCButton
import com.cysafen.player.features.dashboard.home.HomeFont

/** Shared shell for the login dialogs: a fullscreen dark scrim with a centered
 *  card. Back closes it. */
class LoginSheet(val act: AppCompatActivity, width: Int = 520) {

    /**
     * Density is read once at construction, and px truncates toward zero: at density 1.5, px(13)
     * is 19.5, which becomes 19.
     */
    private val density = act.resources.displayMetrics.density
    fun px(v: Int) = (v * density).toInt()
    /**
     * Delegates to LoginStrings.t, so an unknown key comes back as the key text itself.
     */
    fun t(key: String) = LoginStrings.t(key)

    /**
     * Both are public, so views added straight to body land in the same card as the builders'
     * output.
     */
    val dialog: Dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen).xcImmersive()
    val body: LinearLayout = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

    init {
        val scrim = FrameLayout(act).apply { setBackgroundColor(Color.parseColor("#E6050608")) }
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_login_card)
            setPadding(px(28), px(24), px(28), px(24))
            addView(body)
        }
        // The card scrolls so it never outgrows the screen.
        val scroll = ScrollView(act).apply {
            isVerticalScrollBarEnabled = false
            isFocusable = false
            addView(card)
        }
        // The card width is the requested dp, capped at the screen width less 32dp. With width 520
        // at density 2 on a 960px screen, min(1040, 896) gives 896px; the 24dp top and bottom
        // margins keep it off the edges.
        scrim.addView(scroll, FrameLayout.LayoutParams(
            minOf(px(width), act.resources.displayMetrics.widthPixels - px(32)),
            WRAP_CONTENT, Gravity.CENTER).apply {
            topMargin = px(24); bottomMargin = px(24) })
        dialog.setContentView(scrim)
        // Back closes the dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only the key-up dismisses and is consumed. The key-down and all other keys
                // return false and get their normal handling.
                dialog.dismiss(); true
            } else false
        }
    }

    fun show() {
        // Over a finishing activity nothing is shown and the call returns silently.
        if (act.isFinishing) return
        dialog.show()
        // No button auto-focuses on TV, so D-pad would do nothing. Put focus on
        // the first actionable thing once the views have laid out.
        body.post {
            // The posted block can run after the dialog was dismissed, so it stops there.
            if (!dialog.isShowing) return@post
            // If a clickable view already holds focus, it is left alone.
            if (dialog.currentFocus?.isClickable == true) return@post
            // addFocusables walks body in view order, so views added earlier win. Views that are
            // not clickable or not enabled are skipped.
            val first = ArrayList<View>().also { body.addFocusables(it, View.FOCUS_FORWARD, View.FOCUSABLES_ALL) }
                .firstOrNull { it.isClickable && it.isEnabled }
            // Making it focusable in touch mode lets requestFocus succeed even while the device is
            // in touch mode.
            first?.apply { isFocusableInTouchMode = true; requestFocus() }
        }
    }
    /**
     * Any exception thrown by dismiss is swallowed.
     */
    fun dismiss() { runCatching { dialog.dismiss() } }

    // ── builders ───────────────────────────────────────────────────────────
    fun title(s: String): TextView = TextView(act).apply {
        text = s; textSize = 24f; setTextColor(Color.parseColor("#F2F3F5"))
        typeface = HomeFont.of(act, 600); includeFontPadding = false
        body.addView(this, lp(8))
    }
    /**
     * color must be a string Color.parseColor accepts, since it throws otherwise; margin is the
     * bottom margin in dp.
     */
    fun text(s: String, color: String = "#A1AFBA", size: Float = 14.5f, margin: Int = 18): TextView =
        TextView(act).apply {
            text = s; textSize = size; setTextColor(Color.parseColor(color))
            typeface = HomeFont.of(act, 500); setLineSpacing(0f, 1.25f)
            body.addView(this, lp(margin))
        }
    /**
     * secondary is inverted before it goes to XCButton.style. The view is added to body before it
     * is styled.
     */
    fun button(s: String, secondary: Boolean, topMargin: Int = 8): TextView =
        TextView(act).apply {
            text = s
            // The button spans the card at a fixed 52dp height.
            body.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, px(52)).apply { this.topMargin = px(topMargin) })
            XCButton.style(this, !secondary, density)
        }

    /**
     * The returned row is focusable and clickable, and callers attach its click handling. The main
     * text color depends on selected, the subline is omitted when null or blank, and the check
     * icon appears only when selected.
     */
    fun row(main: String, sub: String?, selected: Boolean = false,
            trailing: View? = null): LinearLayout = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true; isClickable = true
        setBackgroundResource(R.drawable.bg_login_chip)
        setPadding(px(20), px(13), px(14), px(13))
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(act).apply {
            text = main; textSize = 16f; setTextColor(Color.parseColor(if (selected) "#C9C2FF" else "#F2F3F5"))
            typeface = HomeFont.of(act, 600); includeFontPadding = false
        })
        if (!sub.isNullOrBlank()) col.addView(TextView(act).apply {
            text = sub; textSize = 13f; setTextColor(Color.parseColor("#A1AFBA"))
            typeface = HomeFont.of(act, 500); includeFontPadding = false
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = px(3) })
        // Zero width with weight 1 lets the text column take the leftover space, which pushes the
        // check and trailing views to the end.
        addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (selected) addView(ImageView(act).apply {
            setImageResource(R.drawable.ic_check)
            imageTintList = ColorStateList.valueOf(Color.parseColor("#6BD1E0"))
        }, LinearLayout.LayoutParams(px(22), px(22)))
        if (trailing != null) {
            addView(trailing, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginStart = px(10)
            })
            // Pressing RIGHT in the row moves focus straight to the trailing
            // action, and LEFT from the action goes back to the row.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                    event.action == KeyEvent.ACTION_DOWN && trailing.isShown) {
                    // When trailing is hidden, the key is not consumed and normal focus search
                    // runs.
                    trailing.requestFocus(); true
                } else false
            }
            trailing.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                    event.action == KeyEvent.ACTION_DOWN) {
                    // this@apply is the row, not the trailing view.
                    this@apply.requestFocus(); true
                } else false
            }
        }
        // Each row gets 8dp above it and no bottom margin, so consecutive rows sit 8dp apart.
        body.addView(this, lp(0).apply { topMargin = px(8) })
    }

    /**
     * Full width, wrapped height, with a bottom margin given in dp.
     */
    fun lp(bottom: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(bottom) }

    companion object {
        /** Render [content] as a QR bitmap, or null if zxing fails. */
        fun qr(content: String, size: Int = 400): Bitmap? = runCatching {
            // size is in pixels for both sides. Any exception from encoding or bitmap creation
            // makes qr return null.
            val matrix = MultiFormatWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size)
            Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565).also { bmp ->
                for (x in 0 until matrix.width)
                    for (y in 0 until matrix.height)
                        // One setPixel call per pixel: a 400 by 400 matrix takes 160,000 calls. A
                        // set cell is black and an unset one white.
                        bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }.getOrNull()
    }
}
