package com.cysafen.player.features.dashboard.home

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.res.ResourcesCompat
import com.cysafen.player.R

/**
 * The app font (Manrope) by weight. On API 28+ the variable font gives each weight its own
 * typeface; older systems get the static font, bold from weight 600.
 */
object HomeFont {

    private val cache = HashMap<Int, Typeface>()
    private val mine = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Typeface, Boolean>())

    fun of(c: Context, weight: Int): Typeface = synchronized(cache) {
        cache[weight] ?: make(c.applicationContext ?: c, weight).also {
            cache[weight] = it
            mine += it
        }
    }

    /** True for a typeface this object made. */
    fun owns(t: Typeface?): Boolean = t != null && synchronized(cache) { t in mine }

    private fun make(c: Context, weight: Int): Typeface {
        val bold = weight >= 600
        if (Build.VERSION.SDK_INT >= 28) {
            val vf = runCatching { ResourcesCompat.getFont(c, R.font.manrope_vf) }.getOrNull()
            if (vf != null) return Typeface.create(vf, weight, false)
        }
        val base = runCatching { ResourcesCompat.getFont(c, R.font.manrope) }.getOrNull() ?: Typeface.DEFAULT
        return Typeface.create(base, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
