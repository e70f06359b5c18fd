package com.cysafen.player.core.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cysafen.player.R
import com.cysafen.player.core.install.Install
import com.cysafen.player.features.dashboard.home.HomeFont

/**
 * The header shared by the top-level tabs, all on one line:
 *  - the wide wordmark on the left,
 *  - the tab row in the middle, wrapped in a [HorizontalScrollView] so every tab stays reachable
 *    on a narrow screen,
 *  - Search, Remote support and Menu on the right.
 *
 * [onFocused] fires for every focusable so the host can follow focus moves.
 */
internal class MainTabHeader(
    private val act: Context,
    private val d: Float,
    tabs: List<Pair<String, () -> Unit>>,
    activeLabel: String,
    onSearch: () -> Unit,
    onSupport: () -> Unit,
    private val onFocused: (View) -> Unit = {},
) : LinearLayout(act) {

    private val accent = 0xFF06C5E2.toInt()
    private val textMain = 0xFFF2F3F5.toInt()
    private val focusInk = 0xFF081214.toInt()
    private val actionFill = 0xFF202B35.toInt()

    // Set only when tabs contains a label equal to activeLabel. Reading it otherwise throws
    // UninitializedPropertyAccessException.
    lateinit var activeTab: View
        private set
    val menu: View

    // Truncates toward zero, so with d = 1.5, dp(3) is 4 rather than 4.5.
    private fun dp(v: Int): Int = (v * d).toInt()

    private fun text(s: String, sp: Float, color: Int, weight: Int): TextView =
        TextView(act).apply {
            text = s
            // Size in pixels, following the user's font scale within a narrow range.
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                sp * d * resources.configuration.fontScale.coerceIn(0.85f, 1.15f))
            setTextColor(color)
            setTypeface(HomeFont.of(act, weight))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    private fun shape(fill: Int, r: Float, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply { setColor(fill); cornerRadius = r * d; if (stroke != 0) setStroke(dp(1), stroke) }

    /** Dark ink while focused (on the light focus fill), [idle] otherwise. */
    private fun contentColors(idle: Int): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
        intArrayOf(focusInk, idle))

    private fun focusable(v: View, idleFill: Int) {
        v.isFocusable = true; v.isClickable = true
        v.background = StateListDrawable().apply {
            // The focused state must be added before the empty state set, which matches every
            // state and would otherwise always win.
            addState(intArrayOf(android.R.attr.state_focused),
                shape(0xFFF1F9FA.toInt(), 8f).apply { setStroke(dp(2), accent) })
            addState(intArrayOf(), shape(idleFill, 8f))
        }
        // This replaces any focus listener set earlier on the view.
        v.setOnFocusChangeListener { w, f -> if (f) onFocused(w) }
    }

    private fun iconBtn(glyph: Int, desc: String, onClick: () -> Unit): ImageView =
        ImageView(act).apply {
            setImageResource(glyph); imageTintList = contentColors(textMain); setPadding(dp(8), dp(8), dp(8), dp(8))
            contentDescription = desc
            setOnClickListener { onClick() }
            focusable(this, actionFill)
            IconHint.attach(this, desc)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = null
        setPadding(dp(8), 0, 0, 0)
        clipToPadding = false

        // Wide wordmark sits at the far left so the proportioned logo is fully visible.
        addView(ImageView(act).apply {
            setImageResource(R.drawable.app_logo_wide); contentDescription = Install.name
            scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true
            maxWidth = dp(177)
            BrandLogo.show(this)
        }, LayoutParams(-2, dp(32)).apply { marginEnd = dp(12) })

        // The tab strip is centered; when it gets too long the horizontal scroll takes over
        // instead of pushing the wordmark.
        val tabRow = LinearLayout(act).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(3), dp(3), dp(3), dp(3))
            background = null
        }
        // The active label is kept even when Install.hasTab rejects it, so the current page always
        // shows its own tab.
        tabs.filter { (l, _) -> l == activeLabel || Install.hasTab(l) }.forEachIndexed { i, (label, go) ->
            val sel = label == activeLabel
            val t = text(label, 14.5f, if (sel) accent else textMain, if (sel) 700 else 600).apply {
                gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0)
                isSelected = sel
                // This replaces the plain color from text(). Focused tabs get dark ink on the
                // light fill; idle ones keep accent or main.
                setTextColor(contentColors(if (sel) accent else textMain))
                setOnClickListener { go() }
                if (sel) activeTab = this
            }
            // An idle fill of 0 is transparent, so tabs show no pill until focused.
            focusable(t, 0)
            tabRow.addView(t, LinearLayout.LayoutParams(-2, dp(40))
                .apply { if (i > 0) marginStart = dp(2) })
        }
        // Fill-viewport stretches the FrameLayout to the viewport width, so Gravity.CENTER centers
        // the tabs while they fit. Once they are wider, the row scrolls.
        val scroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; isFillViewport = true }
        scroll.addView(FrameLayout(act).apply {
            addView(tabRow, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        })
        // Zero width with weight 1 gives the scroller only the space left between the wordmark and
        // the right-side buttons.
        addView(scroll, LayoutParams(0, -2, 1f))

        // Right side: Search, Remote support and Menu.
        addView(iconBtn(R.drawable.ic_h_search, "Search", onSearch),
            LayoutParams(dp(40), dp(40)).apply { marginStart = dp(8) })
        addView(iconBtn(R.drawable.ic_remote_help, "Remote support", onSupport),
            LayoutParams(dp(40), dp(40)).apply { marginStart = dp(6) })
        // Menu pill with an icon and a label.
        menu = LinearLayout(act).apply {
            gravity = Gravity.CENTER; contentDescription = "Menu"
            addView(ImageView(act).apply {
                setImageResource(R.drawable.ic_home_menu)
                imageTintList = contentColors(textMain)
                // The icon is not focusable itself, so it takes the pill's focused state to switch
                // to dark ink.
                isDuplicateParentStateEnabled = true
            }, LayoutParams(dp(20), dp(20)))
            addView(text("Menu", 15f, textMain, 700).apply {
                setTextColor(contentColors(textMain))
                isDuplicateParentStateEnabled = true
            }, LayoutParams(-2, -2).apply { marginStart = dp(6) })
        }
        // Called after both children exist; their duplicated state follows this background's
        // focus.
        focusable(menu, actionFill)
        addView(menu, LayoutParams(dp(84), dp(40)).apply { marginStart = dp(8) })
    }
}
