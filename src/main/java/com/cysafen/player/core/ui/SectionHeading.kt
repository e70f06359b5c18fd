package com.cysafen.player.core.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.cysafen.player.features.dashboard.home.HomeFont

/** A heading line (dialog titles, section labels) in the app font at weight 700. */
class SectionHeading @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        typeface = HomeFont.of(context, 700)
        includeFontPadding = false
    }
}
