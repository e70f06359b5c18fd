/*
 * Builds the Home page's whole view tree in code: a hero area (backdrop, shading gradients,
 * poster, tab header, title, chips, description, countdown) above a vertical scroll of horizontal
 * card rows. load() fills the rows in order: Favourites and Recently watched from local data, then
 * Trending once the server's popular list arrives, a first chunk of category rows, and Sports
 * last. Focus on a card schedules a hero repaint on the main-thread handler 350 ms later, and a
 * click cancels that repaint before leaving the page. Programme artwork requests are queued in
 * artQueue and run in batches by artFlush. The cat* and art* fields are public and shared with
 * helpers such as loadMoreCategories and flushArt.
 */
package com.cysafen.player.features.dashboard.home

import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.AppDatabase
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.ui.ClipSelf
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.core.ui.MainTabHeader
import com.cysafen.player.core.ui.RowScroll
import com.cysafen.player.core.ui.TabNav
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.cinema.CinemaActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.discover.ChannelLauncher
import com.cysafen.player.features.discover.Game
import com.cysafen.player.features.discover.GameActivity
import com.cysafen.player.features.discover.GameCenter
import com.cysafen.player.features.discover.TrendingActivity
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.search.SearchOverlay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Home page of [DashboardActivity]: a hero panel over rows of channels — Favourites,
 * Recently watched, Trending, Sports, then one row per live category, added while the viewer
 * scrolls down. Focus on a card repaints the hero; OK plays the channel or opens the game.
 */
class HomeScreen(val act: DashboardActivity) {

    val db: AppDatabase = DatabaseProvider.get(act)
    /**
     * All delayed work (artwork flushes, hero repaints, countdown ticks) is posted here, so
     * destroy() can clear it with one call.
     */
    val handler = Handler(Looper.getMainLooper())
    private val prefs = PreferenceManager(act)

    /**
     * Layout scale: density times a factor of at most 1 that shrinks screens smaller than 960x400
     * dp. For example, 1280x720 px at density 2 is 640x360 dp, giving factors 0.667 and 0.9, so d
     * = 2 x 0.667 = 1.33. At 1920x1080 px the factors are 1 and 1.35, so d stays 2. The factor
     * never enlarges.
     */
    private val d: Float = act.resources.displayMetrics.let { m ->
        m.density * minOf(1f, minOf(m.widthPixels / m.density / 960f, m.heightPixels / m.density / 400f))
    }
    /**
     * Text follows the same scale plus the user's font scale, clamped: a font scale of 1.3 counts
     * as 1.15.
     */
    private val fontD = d * act.resources.configuration.fontScale.coerceIn(0.85f, 1.15f)
    /**
     * Truncates toward zero, so small values can shrink. For example, dp(1) is 0 whenever d is
     * below 1.
     */
    fun dp(v: Int): Int = (v * d).toInt()
    private val screenH = act.resources.displayMetrics.heightPixels
    private val screenW = act.resources.displayMetrics.widthPixels

    // ── colours ─────────────────────────────────────────────────────────────
    private val bg = 0xFF08090C.toInt()
    private val surface = 0xFF14181E.toInt()
    /**
     * White at alpha 0x26, used as the thin card outline.
     */
    private val line = 0x26FFFFFF
    private val textMain = 0xFFF2F3F5.toInt()
    private val textSub = 0xFF9AA3AD.toInt()
    private val accent = 0xFF06C5E2.toInt()
    private val liveRed = 0xFFFF5A5F.toInt()

    // ── artwork of programme titles, fetched in batches (see FlushArt.kt) ───
    val artWait = HashMap<String, MutableList<(String, JSONObject) -> Unit>>()
    /**
     * Finished lookups by title. A null value means the lookup ended without artwork, so
     * containsKey tells "done, none" apart from "never asked".
     */
    val artDone = HashMap<String, JSONObject?>()
    /**
     * Titles waiting for a batch. art() adds a title only when it has no waiter list yet, so each
     * title is queued once per lookup.
     */
    val artQueue = ArrayDeque<String>()
    /**
     * Set just before a batch is launched. While it is true, further runs of artFlush return
     * without taking titles.
     */
    var artFlushing = false
    /**
     * May run several times for one burst of requests. Each run takes at most 40 titles from the
     * front, so 95 queued titles leave 55 in the queue.
     */
    val artFlush = Runnable {
        if (artFlushing || artQueue.isEmpty()) return@Runnable
        val batch = List(minOf(40, artQueue.size)) { artQueue.removeFirst() }
        artFlushing = true
        act.lifecycleScope.launch { flushArt(batch) }
    }

    // ── hero state ──────────────────────────────────────────────────────────
    var backgroundStreamId = -1
    /**
     * Async results (EPG, logo, artwork) compare this by identity to drop work for a channel that
     * is no longer focused.
     */
    var heroChannel: ChannelEntity? = null
    /**
     * Title whose backdrop is wanted. Cleared to null whenever the hero changes, so late artwork
     * callbacks are ignored.
     */
    var heroArtTitle: String? = null
    /**
     * At most one delayed hero repaint is pending. scheduleHero replaces it.
     */
    private var pendingHero: Runnable? = null
    /**
     * The running countdown runnable. stopTicker removes it from the handler.
     */
    private var ticker: Runnable? = null

    // ── category rows, built while scrolling (see LoadMoreCategories.kt) ────
    var catPlan: List<CategoryEntity> = emptyList()
    /**
     * Number of catPlan entries already turned into rows. load() resets it to 0.
     */
    var catBuilt = 0
    /**
     * While true, moreCategories starts nothing. load() sets it before the plan exists.
     */
    var catBusy = false
    /** Viewers per stream id, from the server's "popular" list. */
    var popScores: Map<Int, Int> = emptyMap()
    /**
     * Stops a second load() from running while one is in progress. refreshTop also waits on it.
     */
    private var loading = false
    /**
     * Makes sure only the first row ever added takes focus.
     */
    private var focusedOnce = false

    // ── views ───────────────────────────────────────────────────────────────
    val root = FrameLayout(act).apply { setBackgroundColor(bg) }
    val backdrop: ImageView
    val poster: ImageView
    internal val header: MainTabHeader
    private val heroTitle: TextView
    private val heroChips: LinearLayout
    private val heroDesc: TextView
    private val countdown: LinearLayout
    private val countLabel: TextView
    /**
     * Per unit: the number view, the lowercase unit label view, and the uppercase unit name (DAYS,
     * HRS, MIN, SEC).
     */
    private val countBoxes = ArrayList<Triple<TextView, TextView, String>>()
    private val rowsBox: LinearLayout
    private val status: TextView

    /**
     * 168 x 94 dp is close to 16:9.
     */
    private val cardW = dp(168)
    private val picH = dp(94)

    /**
     * Sizes are raw pixels (sp x fontD), so text scales with the layout rather than through the
     * system's sp conversion. Overlong text ends with an ellipsis after [lines] lines.
     */
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500, lines: Int = 1) =
        TextView(act).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * fontD)
            setTextColor(color)
            typeface = HomeFont.of(act, weight)
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    /**
     * Radius is scaled by d. A stroke of 1 dp is drawn only when [stroke] is non-zero, so colour 0
     * means no outline.
     */
    fun shape(fill: Int, radius: Float, stroke: Int = 0): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radius * d
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /** Category names as shown: each word and "/"-part tidied by [niceName]. */
    fun niceName(name: String): String = name.trim().split(" ").joinToString(" ", transform = NiceNamePart)

    init {
        // Hero height is 62% of the screen. On a 1080 px screen that is 669 px, and the backdrop
        // and shading layers all use it.
        val heroH = (screenH * 0.62f).toInt()
        // Starts invisible and is faded in only when a picture has been set.
        backdrop = ClipSelf.on(ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f })
        root.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, heroH))
        // Darken the left side, where the hero text sits, and fade the hero into the rows.
        root.addView(View(act).apply {
            // Covers the left 75% of the hero, from nearly opaque page colour to transparent.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xF208090C.toInt(), 0x0008090C))
        }, FrameLayout.LayoutParams((screenW * 0.75f).toInt(), heroH))
        root.addView(View(act).apply {
            // Covers the lower 45% of the hero, ending in the solid page colour so the picture has
            // no visible edge above the rows.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x0008090C, bg))
        }, FrameLayout.LayoutParams(MATCH_PARENT, (heroH * 0.45f).toInt()).apply { topMargin = (heroH * 0.55f).toInt() + 1 })
        root.addView(View(act).apply {
            // Shade behind the 120 dp band that holds the tab header.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xD908090C.toInt(), 0x0008090C))
        }, FrameLayout.LayoutParams(MATCH_PARENT, dp(120)))

        // The channel logo (or team logo) floated right.
        poster = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f }
        // Top-right, 86 dp down, clear of the header.
        root.addView(poster, FrameLayout.LayoutParams(dp(160), dp(90), Gravity.END or Gravity.TOP)
            .apply { topMargin = dp(86); setMarginEnd(dp(48)) })

        val content = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(12), 0, 0)
            // No clipping, so cards that scale up on focus can spill past their parents.
            clipChildren = false; clipToPadding = false
        }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Tab actions. "Home" only moves focus to the first card; the others leave the page and
        // cancel any pending hero first, either directly or through openAct.
        header = MainTabHeader(
            act, d,
            listOf(
                "Home" to { focusFirstCard() },
                "Live TV" to OpenLiveTvAction(this),
                "Sports" to OpenSportsAction(this),
                "TV Guide" to { openAct(TvGuideActivity::class.java) },
                "Cinema" to { cancelPendingHero(); CinemaActivity.open(act) },
                "Catch-up" to { openAct(CatchupActivity::class.java) },
            ),
            "Home",
            { SearchOverlay.show(act) },
            { HelpSession.request(act) },
        )
        content.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { setMarginEnd(dp(32)) })

        // Hero: title, chips, description, countdown.
        val hero = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // Shown until the first card gets focus.
        heroTitle = text("Welcome", 26f, textMain, 400).apply {
            setShadowLayer(12f * d, 0f, 2f * d, 0x99000000.toInt())
        }
        hero.addView(heroTitle, LinearLayout.LayoutParams((screenW * 0.55f).toInt(), WRAP_CONTENT))
        heroChips = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        hero.addView(heroChips, LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)).apply { topMargin = dp(9) })
        heroDesc = text("", 13f, 0xFFBEC4CC.toInt(), 400, 3).apply { setLineSpacing(0f, 1.15f) }
        hero.addView(heroDesc, LinearLayout.LayoutParams((screenW * 0.5f).toInt(), WRAP_CONTENT).apply { topMargin = dp(8) })
        countdown = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM; visibility = View.GONE
        }
        countLabel = text("", 11f, textSub, 700).apply { letterSpacing = 0.08f; setPadding(0, 0, dp(12), dp(4)) }
        countdown.addView(countLabel)
        // The countdown reads as "STARTS IN" followed by number–label pairs in this order.
        for (unit in listOf("DAYS", "HRS", "MIN", "SEC")) {
            val num = text("", 24f, textMain, 700)
            val box = text(unit.lowercase(Locale.US), 11f, textSub, 500).apply { setPadding(dp(3), 0, dp(12), dp(3)) }
            countdown.addView(num); countdown.addView(box)
            countBoxes += Triple(num, box, unit)
        }
        hero.addView(countdown, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        // 150 dp when the screen is at least 500 scaled units tall, else 110. For example, 1080 px
        // with d = 2 gives 540, so 150.
        content.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, dp(if (screenH / d >= 500f) 150 else 110))
            .apply { topMargin = dp(10) })

        // Rows, and the status line while they load.
        val body = ClipSelf.on(FrameLayout(act))
        // Bottom padding keeps the last row's cards clear of the screen edge when scrolled to the
        // end.
        rowsBox = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            setPadding(0, 0, 0, dp(24))
        }
        body.addView(ScrollView(act).apply {
            isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            addView(rowsBox)
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Visible until addRow shows a row, or replaced by the "no channels" hint at the end of
        // load().
        status = text("Loading channels…", 13f, textSub, 400, 3).apply { gravity = Gravity.CENTER }
        Loading.attach(status)
        body.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        // Takes the remaining height. The -16 dp start margin plus the rows' 16 dp padding lines
        // row titles up with the hero text and leaves room for scaled cards.
        content.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { marginStart = -dp(16) })

        // Focus near the last rows adds the next category rows.
        rowsBox.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
            var v: View? = now
            // Climbs from the newly focused view to its ancestor that is a direct child of
            // rowsBox. The result is null when focus is outside the rows.
            while (v != null && v.parent !== rowsBox) v = v.parent as? View
            // Triggers when focus is in one of the last three rows. With 7 rows, index 4 or higher
            // does.
            if (v != null && rowsBox.indexOfChild(v) >= rowsBox.childCount - 3) moreCategories()
        }
    }

    /** The active "Home" tab, for D-pad Up from the rows. */
    val hereTab: View? get() = runCatching { header.activeTab }.getOrNull()

    /** True while no channel row is shown (nothing loaded yet, or no channels stored). */
    val isEmpty: Boolean get() = rowsBox.children().all { it.tag == "sports" }

    // ── loading ─────────────────────────────────────────────────────────────
    /** Loads every row: the local ones first, then those that need the server. */
    fun load() {
        // A call during a running load is ignored.
        if (loading) return
        loading = true
        // No category row before the plan and the viewer counts are ready.
        catBusy = true
        status.text = "Loading channels…"; status.visibility = View.VISIBLE
        act.lifecycleScope.launch {
            val locked = ParentalLock.activeLockedIds(act)
            // Both server lookups start now and run while the local rows are built. They are
            // awaited later.
            val pop = async { TrendingActivity.popular(act) }
            val sports = async { LoadSports.games(act) }
            // Must finish before the plan, because the recent channels' categories decide the
            // category order.
            val recent = loadTopRows(locked)
            // Category rows: provider order, most-watched categories first; hidden and locked ones left out.
            val hidden = prefs.getDisabledLiveCategoryIds()
            catPlan = liveCategoriesSorted().filter { it.categoryId !in hidden && it.categoryId !in locked }
                .sortedWith(CategoryWatchedOrder(CategoryGrouping(recent.mapNotNull { it.categoryId }).eachCount()))
            catBuilt = 0
            // Old category rows go, matching catBuilt = 0, so the new plan is built from its
            // start.
            rowsBox.children().filter { (it.tag as? String)?.startsWith("cat:") == true }.forEach(rowsBox::removeView)
            val popular = pop.await()
            // Viewers per stream id, taken from the (id, count) pairs.
            popScores = popular.toMap()
            // Ids are passed in popularity order, together with the locked set.
            val trending = trendingList(popular.map { it.first }, locked)
            // Maps EPG channel id to the programme on now, used for each card's title and time.
            val trendNow = nowPlaying(trending)
            // rank() places this row after Favourites and Recently watched whatever order rows
            // arrive in.
            addRow("trending", "Trending now", "most watched right now",
                trending.map { channelCard(it, trendNow[it.epgChannelId], trending) },
                "All trending" to OpenTrendingAction(this@HomeScreen))
            // First chunk of category rows. catBusy is already true, so focus changes cannot start
            // a second chunk meanwhile.
            loadMoreCategories(4)
            // Awaited last. rank() still places Sports before every category row.
            val games = sports.await()
            addRow("sports", "Sports", "live and coming games", games.mapNotNull(::gameCard),
                "All sports" to OpenSportsAction(this@HomeScreen))
            // Only when not a single row was added.
            if (rowsBox.childCount == 0) status.text = "No channels yet. Open the menu to update the channel list."
            // Only set back at the end, so refreshTop and load stay blocked for the whole run.
            loading = false
        }
    }

    /** Favourites and Recently watched; returns the recent channels. */
    private suspend fun loadTopRows(locked: Set<String>): List<ChannelEntity> {
        val fav = loadFavorites(locked)
        val recent = loadRecent(locked)
        // One EPG lookup covers both lists.
        val now = nowPlaying(fav + recent)
        // For example, 1 favourite shows "1 channel" and 5 show "5 channels".
        addRow("fav", "Favourites", if (fav.size == 1) "1 channel" else "${fav.size} channels",
            fav.map { channelCard(it, now[it.epgChannelId], fav) },
            "All favourites" to OpenFavoriteLiveTvAction(this))
        // An empty subtitle is skipped by addRow.
        addRow("recent", "Recently watched", "", recent.map { channelCard(it, now[it.epgChannelId], recent) })
        return recent
    }

    /** Back from another screen: favourites and history may have changed. */
    fun refreshTop() {
        // Skips refreshing while loading, or while only the Sports row (or nothing) is shown.
        if (loading || isEmpty) return
        act.lifecycleScope.launch {
            // Same keys as before, so addRow swaps the two rows in place.
            loadTopRows(ParentalLock.activeLockedIds(act))
            // Replacing a row can drop the focus that sat on one of its cards.
            if (act.currentFocus == null) focusFirstCard()
        }
    }

    private fun moreCategories() {
        // Does nothing while a chunk is loading or once every planned category has a row.
        if (catBusy || catBuilt >= catPlan.size) return
        catBusy = true
        // Later chunks are three rows each.
        act.lifecycleScope.launch { loadMoreCategories(3) }
    }

    // ── rows ────────────────────────────────────────────────────────────────
    private val rowOrder = listOf("fav", "recent", "trending", "sports")
    /**
     * The four fixed rows rank 0–3. Any other key, such as "cat:…", ranks 4, so category rows
     * follow Sports.
     */
    private fun rank(key: String) = rowOrder.indexOf(key).let { if (it < 0) rowOrder.size else it }
    /**
     * A snapshot list, so views can be removed while it is iterated.
     */
    private fun LinearLayout.children() = (0 until childCount).map { getChildAt(it) }

    /**
     * Shows a row of [cards] under [title]; a row with the same [key] is replaced, an empty one
     * removed. [more] adds a last card that opens the whole list.
     */
    fun addRow(key: String, title: String, sub: String, cards: List<View>, more: Pair<String, () -> Unit>? = null) {
        // A row with the same key keeps its place.
        val old = rowsBox.findViewWithTag<View>(key)
        // A new row goes before the first child of higher rank, so equal ranks keep arrival order.
        // For example, with [fav, trending, cat:1], adding "recent" (rank 1) inserts at index 1.
        // Every child must carry a String tag for the cast.
        var at = old?.let(rowsBox::indexOfChild)
            ?: rowsBox.children().indexOfFirst { rank(it.tag as String) > rank(key) }.let { if (it < 0) rowsBox.childCount else it }
        // The index was taken before removal and the same row is reinserted there, so the position
        // is unchanged.
        old?.let(rowsBox::removeView)
        // An empty list only removes the old row.
        if (cards.isEmpty()) return
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; tag = key
            clipChildren = false; clipToPadding = false
        }
        val head = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            setPadding(dp(16), dp(6), 0, 0)
            addView(text(title, 18f, textMain, 400))
            if (sub.isNotBlank()) addView(text(sub, 11f, textSub, 400).apply { setPadding(dp(10), 0, 0, dp(2)) })
        }
        row.addView(head)
        val strip = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
        }
        cards.forEach(strip::addView)
        // The "more" card always comes after the channel or game cards.
        more?.let { (label, go) -> strip.addView(moreCard(label, go)) }
        row.addView(RowScroll(act).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            // Extra end padding lets the last card scroll fully into view.
            setPadding(dp(16), dp(12), dp(48), dp(14))
            addView(strip)
        })
        // Keeps the index within range after the old row was removed.
        rowsBox.addView(row, at.coerceAtMost(rowsBox.childCount))
        // Any shown row hides the loading text.
        status.visibility = View.GONE
        // The first row shown takes the focus once; later rows leave it where it is.
        if (!focusedOnce) { focusedOnce = true; cards.first().requestFocus() }
    }

    private fun focusFirstCard() {
        // Relies on the row layout addRow builds: child 0 is the heading, child 1 the RowScroll,
        // whose strip holds the cards. Any other shape leaves focus unchanged.
        val row = rowsBox.getChildAt(0) as? LinearLayout ?: return
        ((row.getChildAt(1) as? RowScroll)?.getChildAt(0) as? LinearLayout)?.getChildAt(0)?.requestFocus()
    }

    /** Focus scale and ring: the ring goes on [frame], the scale on the whole card. */
    private fun View.focusable(frame: View, onFocus: () -> Unit) {
        isFocusable = true; isClickable = true
        // The white ring below replaces the system focus highlight from API 26.
        if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
        // Each card gets its own ring drawable.
        val ring = GradientDrawable().apply {
            cornerRadius = 9f * d; setStroke(dp(2), Color.WHITE); setColor(Color.TRANSPARENT)
        }
        // On focus the card grows to 106% and lifts above its neighbours. On blur it returns to
        // normal.
        setOnFocusChangeListener { v, f ->
            v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f)
                .translationZ(if (f) 10f * d else 0f).setDuration(150).start()
            frame.foreground = if (f) ring else null
            // Only gaining focus calls [onFocus].
            if (f) onFocus()
        }
    }

    private fun frame() = FrameLayout(act).apply {
        // Clipping to the background's outline rounds the corners of pictures inside the frame.
        background = shape(surface, 10f, line); clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Children in order: picture frame, title, subtitle. gameCard reads child 2 as the subtitle.
     */
    private fun card(frame: FrameLayout, title: String, sub: String) = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        addView(frame, LinearLayout.LayoutParams(cardW, picH))
        addView(text(title, 12.5f, textMain, 600), LinearLayout.LayoutParams(cardW, WRAP_CONTENT).apply { topMargin = dp(7) })
        addView(text(sub, 10.5f, textSub, 400), LinearLayout.LayoutParams(cardW, WRAP_CONTENT).apply { topMargin = dp(3) })
        layoutParams = LinearLayout.LayoutParams(cardW, WRAP_CONTENT).apply { setMarginEnd(dp(14)) }
    }

    /**
     * Start and stop are milliseconds, shown in the device's default locale as "HH:mm – HH:mm".
     */
    private fun times(e: EpgEntity): String {
        val f = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "${f.format(Date(e.startTimestamp))} – ${f.format(Date(e.stopTimestamp))}"
    }

    /** One channel: logo and name over the programme's artwork; the programme on now below. */
    fun channelCard(ch: ChannelEntity, now: EpgEntity?, list: List<ChannelEntity>): View {
        val f = frame()
        // Stays invisible until the programme artwork is handed to LoadChannelBackdrop.
        val pic = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f }
        f.addView(pic, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val logo = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        f.addView(logo, FrameLayout.LayoutParams(dp(84), dp(44), Gravity.CENTER).apply { bottomMargin = dp(14) })
        val name = text(ch.name.orEmpty(), 11f, textSub, 600).apply { gravity = Gravity.CENTER }
        f.addView(name, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
            .apply { setMargins(dp(8), 0, dp(8), dp(8)) })
        // Without an icon the logo stays empty and the name under it identifies the channel.
        if (!ch.streamIcon.isNullOrBlank())
            Coil.imageLoader(act).enqueue(ImageRequest.Builder(act).data(ch.streamIcon).target(logo).build())
        // The card shows the programme title, falling back to the channel name. The subtitle is
        // the time range, or "Live" when no entry is on now.
        val show = now?.title?.trim().orEmpty()
        val c = card(f, show.ifBlank { ch.name.orEmpty() }, now?.let(::times) ?: "Live")
        c.focusable(f) { scheduleHero { showChannelHero(ch) } }
        // Plays with the row's list, so the player gets this row's channels as its context.
        c.setOnClickListener { cancelPendingHero(); ChannelLauncher.playInCategory(act, ch, list) }
        // Artwork is looked up only for a programme title.
        if (show.isNotBlank()) art(show, LoadChannelBackdrop(pic, this, name, logo))
        return c
    }

    /** One game of the sports row; null when the game has no pair of teams. */
    private fun gameCard(g: JSONObject): View? {
        // Cards are made only for games that Game.parse accepts.
        val game = Game.parse(g) ?: return null
        val teams = ServerApi.objects(g.optJSONArray("teams"))
        // The team flagged as home, else the first listed.
        val home = teams.find { it.optBoolean("home") } ?: teams.first()
        val away = teams.first { it !== home }
        // A game counts as live only when its state is "in".
        val live = g.optString("state") == "in"
        val f = frame()
        f.addView(text(game.league.uppercase(Locale.US), 10f, accent, 700).apply { letterSpacing = 0.06f },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(9), dp(8), 0, 0) })
        // Abbreviation when present, else the short name, for example "AWY @ HOM".
        f.addView(text("${game.away.abbr.ifBlank { game.away.short }} @ ${game.home.abbr.ifBlank { game.home.short }}", 17f, textMain, 700)
            .apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        // The home team's logo when the feed has one; the hero shows it.
        var teamImage: ImageView? = null
        // Only a logo value starting with "http" is loaded.
        home.optString("logo").takeIf { it.startsWith("http") }?.let { url ->
            teamImage = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            f.addView(teamImage, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(6), dp(6), 0) })
            Coil.imageLoader(act).enqueue(ImageRequest.Builder(act).data(url).target(teamImage).build())
        }
        // Live wins over "to be decided". Otherwise the weekday and time of the start are shown.
        val whenText = when {
            live -> "● LIVE"
            game.tbd -> "Time to be decided"
            else -> SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(Date(game.startMs))
        }
        val c = card(f, game.title, whenText)
        // Child 2 is the subtitle (see card()).
        if (live) (c.getChildAt(2) as TextView).setTextColor(liveRed)
        // Built once per card and run after the focus delay. It receives the logo view so the hero
        // can reuse its picture.
        val show = ShowGameHeroAction(g, this, teamImage, away, home, live, game.startMs)
        c.focusable(f) { scheduleHero(show) }
        c.setOnClickListener { cancelPendingHero(); GameActivity.open(act, g) }
        return c
    }

    private fun moreCard(label: String, go: () -> Unit): View {
        val f = frame()
        f.addView(text("$label  →", 13f, textMain, 600, 2).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply { setMargins(dp(10), 0, dp(10), 0) })
        // Empty title and subtitle keep the same card layout, so the card lines up with its
        // neighbours.
        val c = card(f, "", "")
        // Focus shows the ring but leaves the hero unchanged.
        c.focusable(f) {}
        c.setOnClickListener { cancelPendingHero(); go() }
        return c
    }

    /** Opens another top-level page; Home stays underneath. */
    fun openAct(cls: Class<*>) {
        // Stops a pending repaint from running after the page is left.
        cancelPendingHero()
        TabNav.go(act, Intent(act, cls))
    }

    // ── artwork ─────────────────────────────────────────────────────────────
    /** Calls [cb] with the artwork of programme [title] once known; never when there is none. */
    private fun art(title: String, cb: (String, JSONObject) -> Unit) {
        // Answered at once from the cache. A cached null calls nothing.
        if (artDone.containsKey(title)) { artDone[title]?.let { cb(title, it) }; return }
        // A lookup already pending for this title just gains another callback.
        artWait[title]?.let { it += cb; return }
        artWait[title] = mutableListOf(cb)
        artQueue.addLast(title)
        // Titles requested within about 120 ms share a batch. Building 30 cards posts 30 flushes;
        // the first takes all 30 titles, and the later runs find the queue empty.
        handler.postDelayed(artFlush, 120)
    }

    /** Top-aligned center crop, with the picture starting [topPx] below the view's top. */
    fun alignArtworkTop(iv: ImageView, topPx: Int = 0) {
        // Scale is the larger of width fit and height-below-topPx fit, anchored at the top. For
        // example, a 1920x669 view, topPx 128 and a 1280x720 picture give max(1.5, 541/720) = 1.5;
        // the picture is 1920 wide, starts 128 px down and is cut at the bottom.
        val dr = iv.drawable ?: return
        val vw = iv.width; val vh = iv.height
        val dw = dr.intrinsicWidth; val dh = dr.intrinsicHeight
        // Drawables without an intrinsic size keep their current scale type.
        if (dw <= 0 || dh <= 0) return
        // Not laid out yet: tries once more after layout, and only if a width exists by then.
        if (vw <= 0 || vh <= 0) { iv.post { if (iv.width > 0) alignArtworkTop(iv, topPx) }; return }
        val s = maxOf(vw / dw.toFloat(), (vh - topPx) / dh.toFloat())
        iv.scaleType = ImageView.ScaleType.MATRIX
        iv.imageMatrix = Matrix().apply { setScale(s, s); postTranslate((vw - dw * s) / 2f, topPx.toFloat()) }
    }

    // ── the hero ────────────────────────────────────────────────────────────
    private fun scheduleHero(show: () -> Unit) {
        // Debounce. Moving quickly across cards repaints the hero only for the card where focus
        // rests 350 ms.
        cancelPendingHero()
        val r = Runnable(show)
        pendingHero = r
        handler.postDelayed(r, 350)
    }

    private fun cancelPendingHero() { pendingHero?.let(handler::removeCallbacks); pendingHero = null }

    private fun stopTicker() {
        ticker?.let(handler::removeCallbacks); ticker = null
        // Hiding the countdown here means every hero change starts without it.
        countdown.visibility = View.GONE
    }

    private fun chip(t: String, fg: Int = 0xFFE6EAEE.toInt(), fill: Int = 0x9908090C.toInt(), stroke: Int = 0x40FFFFFF) {
        heroChips.addView(text(t, 11f, fg, 700).apply {
            letterSpacing = 0.03f; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(9), 0, dp(9), 0)
            background = shape(fill, 6f, stroke)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)).apply { setMarginEnd(dp(8)) })
    }

    private fun showChannelHero(ch: ChannelEntity) {
        // Skips repainting the same channel. browseBackground sets backgroundStreamId to -1, so
        // returning from a game repaints.
        if (heroChannel?.streamId == ch.streamId && backgroundStreamId == ch.streamId) return
        stopTicker()
        // Clearing heroArtTitle stops artwork callbacks from the previous channel.
        heroChannel = ch; backgroundStreamId = ch.streamId; heroArtTitle = null
        heroTitle.text = ch.name.orEmpty()
        heroChips.removeAllViews()
        chip("●  LIVE", liveRed, BlendColors(bg, liveRed, 0.18f), 0x99FF5A5F.toInt())
        heroDesc.text = ""
        // Fades the old backdrop out while the new data loads.
        backdrop.animate().cancel(); backdrop.animate().alpha(0f).setDuration(200).start()
        poster.animate().cancel(); poster.alpha = 0f
        if (!ch.streamIcon.isNullOrBlank())
            Coil.imageLoader(act).enqueue(ImageRequest.Builder(act).data(ch.streamIcon).target(poster)
                .listener(onSuccess = { _, _ -> if (heroChannel === ch) poster.alpha = 1f }).build())
        act.lifecycleScope.launch {
            // Without an EPG id there is no entry, and the hero keeps the name and LIVE chip.
            val now = ch.epgChannelId?.takeIf(String::isNotBlank)?.let { currentEpgEntry(it, System.currentTimeMillis()) }
            // Identity check: the viewer may have moved on while the entry was read.
            if (heroChannel !== ch || now == null) return@launch
            val title = now.title?.trim().orEmpty()
            if (title.isNotBlank()) heroTitle.text = title
            chip(times(now))
            // Once the title shows the programme, the channel name moves to a chip.
            if (title.isNotBlank()) chip(ch.name.orEmpty())
            heroDesc.text = now.description?.trim().orEmpty()
            if (title.isBlank()) return@launch
            heroArtTitle = title
            // The callback may run much later, so both the channel and the wanted title are
            // checked again.
            art(title) { _, a ->
                val url = a.optString("backdrop")
                if (url.isNotBlank() && heroChannel === ch && heroArtTitle == title) {
                    // Restores the scale type that alignArtworkTop may have switched to MATRIX.
                    backdrop.scaleType = ImageView.ScaleType.CENTER_CROP
                    Coil.imageLoader(act).enqueue(ImageRequest.Builder(act).data(url).target(backdrop)
                        .listener(HeroArtListener(this@HomeScreen, ch.streamId, title)).build())
                }
            }
        }
    }

    /** A game's hero background: the sport's picture, and the team logo in the poster spot. */
    fun browseBackground(@DrawableRes sport: Int, team: Drawable?) {
        // Clearing the channel state lets the next channel focus pass the check in
        // showChannelHero.
        heroChannel = null; backgroundStreamId = -1; heroArtTitle = null
        backdrop.animate().cancel()
        backdrop.scaleType = ImageView.ScaleType.CENTER_CROP
        backdrop.setImageResource(sport)
        // The picture starts 64 dp down, below the header.
        alignArtworkTop(backdrop, dp(64))
        // Kept at 55% so the hero text stays readable over the picture.
        backdrop.animate().alpha(0.55f).setDuration(180).start()
        poster.animate().cancel()
        poster.setImageDrawable(team)
        // With no team picture the poster is hidden.
        poster.alpha = if (team != null) 1f else 0f
    }

    /** A game in the hero: teams, league and state, with a countdown to [start] (ms) while it is to come. */
    fun showGameHero(game: JSONObject, away: JSONObject, home: JSONObject, isLive: Boolean, start: Long) {
        // A previous game's countdown must not keep writing into the shared boxes.
        stopTicker()
        heroTitle.text = "${GameCenter.short(away)} @ ${GameCenter.short(home)}"
        heroChips.removeAllViews()
        // When live, the LIVE chip comes first, then the league chip.
        if (isLive) chip("●  LIVE", liveRed, BlendColors(bg, liveRed, 0.18f), 0x99FF5A5F.toInt())
        chip(game.optString("league").uppercase(Locale.US), accent, BlendColors(bg, accent, 0.18f), 0x9906C5E2.toInt())
        heroDesc.text = when {
            isLive -> "${away.optString("name")} at ${home.optString("name")}, live now."
            game.optBoolean("tbd") -> "${away.optString("name")} at ${home.optString("name")}. Start time to be decided."
            else -> "${away.optString("name")} at ${home.optString("name")}, " +
                SimpleDateFormat("EEEE d MMMM, HH:mm", Locale.getDefault()).format(Date(start)) + "."
        }
        // Only for a fixed start still in the future. A past start that is not live gets no
        // countdown.
        if (!isLive && !game.optBoolean("tbd") && start > System.currentTimeMillis()) {
            countLabel.text = "STARTS IN"
            countdown.visibility = View.VISIBLE
            // run() is called once straight away. Keeping the runnable in ticker lets stopTicker
            // remove it from the handler.
            ticker = GameHeroTicker(start, countLabel, countBoxes, this).also { it.run() }
        }
    }

    /** Stops the timers; the page is going away. */
    fun destroy() = handler.removeCallbacksAndMessages(null)
}
