package com.cysafen.player.core.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cysafen.player.R
import com.cysafen.player.features.dashboard.home.HomeFont

/** The app's pill buttons: primary (light pill, dark ink) or secondary (outlined, light ink). */
object XCButton {

    /** Turns [tv] into a focusable button of the given kind. */
    fun style(tv: TextView, primary: Boolean, density: Float) {
        val ctx = tv.context
        tv.gravity = Gravity.CENTER
        tv.isFocusable = true
        tv.isClickable = true
        tv.includeFontPadding = false
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * density)
        tv.typeface = HomeFont.of(ctx, 700)
        tv.setPadding((20 * density).toInt(), (10 * density).toInt(), (20 * density).toInt(), (10 * density).toInt())
        tv.setBackgroundResource(if (primary) R.drawable.bg_login_pill else R.drawable.bg_login_secondary)
        if (primary) tv.setTextColor(ContextCompat.getColorStateList(ctx, R.color.login_pill_text))
        else tv.setTextColor(Color.parseColor("#F2F3F5"))
    }

    /** A styled button with an optional start [icon] (drawable resource) that runs [onClick]. */
    fun make(ctx: Context, text: String, icon: Int?, primary: Boolean, density: Float, onClick: () -> Unit): View =
        TextView(ctx).apply {
            this.text = text
            style(this, primary, density)
            if (icon != null) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = (8 * density).toInt()
            }
            setOnClickListener { onClick() }
        }
}
