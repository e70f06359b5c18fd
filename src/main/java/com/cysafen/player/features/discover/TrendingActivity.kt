/*
 * Lists the server's popular channels that exist in the local database and are not in a locked
 * category. Each row shows a rank, logo, name and viewer count. onCreate builds a header, a
 * scrolling list and a centred status text drawn over it, then load fetches the popular list,
 * looks up the channels by stream id, filters them and adds one focusable row each. The status
 * text stays with a message when no row remains and is hidden otherwise. Clicking a row plays that
 * channel with the listed channels as its zapping list.
 */
package com.cysafen.player.features.discover

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.features.dashboard.home.HomeFont
import kotlinx.coroutines.launch

/** The channels most watched right now, most viewers first; OK plays one. */
class TrendingActivity : BaseActivity() {

    private val textMain = 0xFFF2F3F5.toInt()
    private val textSub = 0xFF9AA3AD.toInt()
    /**
     * Set in onCreate before load runs, so load may use list and status.
     */
    private lateinit var list: LinearLayout
    private lateinit var status: TextView

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(48) gives 72.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Labels are single-line and end in an ellipsis when too long; callers may raise maxLines
     * afterwards.
     */
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500) = TextView(this).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        typeface = HomeFont.of(this@TrendingActivity, weight)
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /**
     * Every shape has a 10 dp radius; a stroke of 0 draws no border, and any other colour draws a
     * 2 dp border.
     */
    private fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = 10 * resources.displayMetrics.density
        if (stroke != 0) setStroke(dp(2), stroke)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // No bottom padding here; the list carries its own.
            setPadding(dp(48), dp(32), dp(48), 0)
            addView(text("Trending now", 26f, textMain, 700))
            addView(text("The channels most watched right now", 13f, textSub, 400),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(16), 0, dp(32)) }
        // A height of 0 with weight 1 gives the scroll view all the height left under the header.
        page.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; clipToPadding = false; addView(list) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // maxLines 3 overrides the single line set by text, so a longer status message can wrap.
        status = text("Loading trending channels…", 14f, textSub, 400).apply { gravity = Gravity.CENTER; maxLines = 3 }
        Loading.attach(status)
        // The page and the status sit in the same FrameLayout, so the status is drawn centred over
        // the list.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF08090C.toInt())
            addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        })
        load()
    }

    private fun load() = lifecycleScope.launch {
        // popular returns an empty list on any failure, so a failed fetch ends in the "Nothing is
        // trending" message.
        val pop = popular(this@TrendingActivity)
        // Only the listed ids are looked up. associateBy keeps the last channel per stream id.
        val byId = DatabaseProvider.get(this@TrendingActivity).channelDao().getByStreamIds(pop.map { it.first })
            .associateBy { it.streamId }
        // Ids of the categories that are locked now; the filter below drops their channels.
        val locked = ParentalLock.activeLockedIds(this@TrendingActivity)
        // Server order, without channels missing from this account or in a locked category.
        val rows = pop.mapNotNull { (id, viewers) -> byId[id]?.let { it to viewers } }
            .filterNot { (ch, _) -> ch.categoryId != null && ch.categoryId in locked }
        // The filtered channels in rank order, given to every row as its zapping list.
        val channels = rows.map { it.first }
        // Ranks come from the position after filtering. If the server's second id is missing
        // locally, its third channel shows as #2.
        rows.forEachIndexed { i, (ch, viewers) -> list.addView(row(i, ch, viewers, channels)) }
        // With no rows, the status stays visible with this message. Otherwise it is hidden and the
        // first row takes focus.
        if (rows.isEmpty()) status.text = "Nothing is trending right now."
        else { status.visibility = android.view.View.GONE; list.getChildAt(0)?.requestFocus() }
    }

    /** One channel: rank · logo · name · viewers. */
    private fun row(i: Int, ch: ChannelEntity, viewers: Int, all: List<ChannelEntity>) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = shape(0xFF14181E.toInt(), 0)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
        // The rank column has a fixed width of 48 dp, so names line up whatever the rank's digit
        // count.
        addView(text("#${i + 1}", 16f, 0xFF06C5E2.toInt(), 700), LinearLayout.LayoutParams(dp(48), WRAP_CONTENT))
        val logo = ImageView(this@TrendingActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        addView(logo, LinearLayout.LayoutParams(dp(64), dp(36)))
        // Coil loads the logo asynchronously, and only when the channel has an icon; otherwise the
        // 64 by 36 dp box stays empty.
        if (!ch.streamIcon.isNullOrBlank())
            Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(ch.streamIcon).target(logo).build())
        // Width 0 with weight 1 gives the name the space between the logo and the viewer count,
        // cut with an ellipsis.
        addView(text(ch.name.orEmpty(), 16f, textMain, 600),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(16) })
        addView(text("$viewers watching", 13f, textSub, 500))
        isFocusable = true; isClickable = true
        // A focused row gets a lighter fill and a white 2 dp border; an unfocused row's stroke of
        // 0 removes the border.
        setOnFocusChangeListener { v, f -> v.background = shape(if (f) 0xFF1E252D.toInt() else 0xFF14181E.toInt(), if (f) 0xFFFFFFFF.toInt() else 0) }
        // ChannelLauncher gets every listed channel, so the player receives their stream ids and
        // the clicked channel is recorded as recently watched.
        setOnClickListener { ChannelLauncher.playInCategory(this@TrendingActivity, ch, all) }
    }

    companion object {
        /** The server's popular channels as (stream id, viewers), most watched first; empty on failure. */
        internal suspend fun popular(ctx: Context): List<Pair<Int, Int>> = runCatching {
            // Pairs keep the order the server sends, and a missing field becomes 0 through optInt.
            // Any exception from the fetch or the parsing yields an empty list.
            ServerApi.objects(ServerApi(ctx).support("popular").optJSONArray("streams"))
                .map { it.optInt("stream_id") to it.optInt("viewers") }
        }.getOrElse { emptyList() }
    }
}
