/*
 * Shows the provider's movie and series library as a hero panel above horizontal category rows,
 * and swaps in a season and episode view in place when a series is opened. load takes a cached or
 * freshly fetched library, which fetch builds from four parallel requests parsed into Lib and
 * Title. buildRows turns the kind on show into Row lists for RowsAdapter and CardAdapter. Focusing
 * a card schedules showHero, which paints the hero and fetches movie details into infos.
 * dispatchKeyEvent decides the vertical and card-to-card D-pad moves through focusCard, which
 * retries until the target card is laid out. Resume points are read from a preference store shared
 * with Catch-up, and every play starts CatchupPlayerActivity with a JSON list of items.
 */
package com.cysafen.player.features.cinema

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.ui.ClipSelf
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.core.ui.MainTabHeader
import com.cysafen.player.core.ui.RowScroll
import com.cysafen.player.core.ui.TabNav
import com.cysafen.player.core.ui.TopBarFocus
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.catchup.CatchupPlayerActivity
import com.cysafen.player.features.dashboard.activity.DashboardActivity
import com.cysafen.player.features.dashboard.home.HomeFont
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.livetv.LiveTvActivity
import com.cysafen.player.features.parental.PinPrompt
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.sports.SportsActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A release year at the end of a title name; group 1 is the year. */
private val YEAR_AT_END = Regex("""\s*[(\[]?((?:19|20)\d{2})[)\]]?\s*$""")

/**
 * Cinema: the provider's movies and series as category rows under a hero panel.
 * OK on a movie plays it; on a series it shows that series' seasons and episodes
 * in place of the rows, and BACK returns to the rows.
 */
class CinemaActivity : BaseActivity() {

    override val fadesAsTab = true

    // Shrinks the layout on screens smaller than 960×400 dp and never enlarges it. For example, a
    // 1920×1080 panel at density 3 is 640 dp wide, so the scale is 640/960 ≈ 0.67; at density 2 it
    // is 960×540 dp, so the scale stays 1.
    private val uiScale: Float by lazy {
        val m = resources.displayMetrics
        minOf(1f, minOf(m.widthPixels / m.density / 960f, m.heightPixels / m.density / 400f))
    }
    // Pixels per layout unit after scaling. dp(), dpf() and every size on the page go through it,
    // so the whole page shrinks together.
    private val d: Float by lazy { resources.displayMetrics.density * uiScale }
    // Text follows the user's font scale only between 0.85 and 1.15, so a very large system font
    // cannot overflow the fixed-height hero and cards.
    private val fontD: Float by lazy { d * resources.configuration.fontScale.coerceIn(0.85f, 1.15f) }
    private fun dp(v: Int) = (v * d).toInt()
    private fun dpf(v: Float) = v * d

    private val screenH: Int by lazy { resources.displayMetrics.heightPixels }
    private val screenW: Int by lazy { resources.displayMetrics.widthPixels }
    // Height in scaled units. A tall screen gets the floated poster, a two-line title, a
    // three-line description and a taller logo mark, and being tall is a precondition for key
    // hints.
    private val tall: Boolean by lazy { screenH / d >= 500f }

    // Main-thread handler for the delayed hero change and the focus retries; onDestroy removes
    // everything posted to it.
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { PreferenceManager(this) }
    // Created on first use; every request of the page goes through its player call.
    internal val api by lazy { ServerApi(this) }

    // ── data ────────────────────────────────────────────────────────────────
    class Lib(
        val at: Long, val who: String,
        val movieCats: List<Pair<String, String>>,
        val movies: List<Title>,
        val seriesCats: List<Pair<String, String>>,
        val shows: List<Title>,
    )

    // One movie or series. Movies leave plot, genre, date and backdrop empty because the stream
    // list carries none of them; series take all four from the series list.
    class Title(
        val series: Boolean, val id: Int, val name: String, val icon: String,
        val rating: Double, val cat: String, val ext: String, val added: Long,
        val plot: String, val genre: String, date: String, val backdrop: String,
    ) {
        /**
         * Display name without a trailing year. When the name is nothing but a year, such as
         * "1995", stripping leaves it blank and the full name is kept.
         */
        val title: String = YEAR_AT_END.replace(name, "").trim().ifBlank { name }
        /**
         * For "Heat (1995)" the year is "1995", taken from the name. Otherwise the first four
         * characters of date count only if they are four digits, so "2010-05-01" gives "2010" and
         * an empty or malformed date gives "".
         */
        val year: String = YEAR_AT_END.find(name)?.groupValues?.get(1)
            ?: date.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty()
    }

    // One shelf row. Its key identifies the row for remembered positions and for refocusing after
    // a rebuild; a locked row carries no items and shows a single PIN card.
    class Row(
        val key: String, val title: String, val sub: String,
        val items: List<Title>, val locked: Boolean = false,
    )

    // The loaded library. It stays null until load finishes, and dispatchKeyEvent and onRestart
    // check it before acting.
    private var lib: Lib? = null
    // Row list backing RowsAdapter. It is replaced rather than changed in place, and each
    // replacement is followed by notifyDataSetChanged.
    private var rowsData: List<Row> = emptyList()
    // Survives rebuilds because keys are category ids or fixed names, so a row lands on the same
    // card again after a series closes.
    private val rowPos = HashMap<String, Int>()        // row key → remembered card position
    // Index of the row that last had focus; refreshRows and focusBody restart from it.
    private var curRow = 0
    private var series = false                          // true while series are shown
    private var open: Title? = null                     // series whose episodes are shown
    // Maps each season key to that season's episode objects, in the order seasonsOf produced. It
    // is empty while no series is open and while its episodes load.
    private var seasons: Map<String, List<JSONObject>> = emptyMap()
    // Key of the season whose episodes are shown. It also names the tab that DOWN from the app bar
    // lands on.
    private var season = ""

    // ── views ───────────────────────────────────────────────────────────────
    private lateinit var root: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var mark: ImageView
    private lateinit var poster: ImageView
    private lateinit var heroBox: LinearLayout
    private lateinit var heroTitle: TextView
    private lateinit var heroChips: LinearLayout
    private lateinit var heroDesc: TextView
    private lateinit var heroKeys: LinearLayout
    private lateinit var switchRow: LinearLayout
    private lateinit var seasonRow: RowScroll
    private lateinit var seasonTabs: LinearLayout
    private lateinit var rowsList: RecyclerView
    private lateinit var seriesScroll: ScrollView
    private lateinit var seriesBox: LinearLayout
    private lateinit var status: TextView
    // The header's own Cinema tab. DOWN from it, and the way back up to it, are decided against
    // this view.
    private var hereTab: View? = null
    // Title currently shown in the hero. Image and detail callbacks compare against it by
    // identity, so a late result for an earlier title is dropped.
    private var heroOf: Title? = null
    // The one delayed hero change still waiting, kept so it can be cancelled before a newer one or
    // when leaving the page.
    private var pendingHero: Runnable? = null
    // Card that a focusCard call is still trying to reach. Key handling steps from it instead of
    // from the focused card, so fast presses add up.
    private var want: At? = null

    // A row index and a card index. Every card carries one as its tag, so the key handler can tell
    // where focus is.
    private class At(val row: Int, val idx: Int)

    private val rowsAdapter = RowsAdapter()
    // One pool for every horizontal strip, so cards scrolled out of one row can be reused by
    // another.
    private val cardPool = RecyclerView.RecycledViewPool()

    private val cardW: Int by lazy { dp(104) }
    private val cardH: Int by lazy { dp(156) }

    // Starts disabled and is enabled only while a series is open, so BACK otherwise falls through
    // to the normal back handling.
    private val backToRows = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = closeSeries()
    }

    // ── colours ─────────────────────────────────────────────────────────────
    private val bg = Color.parseColor("#08090C")
    private val surface = Color.parseColor("#121820")
    private val line = Color.parseColor("#1FFFFFFF")
    private val textMain = Color.parseColor("#F2F3F5")
    private val textSub = Color.parseColor("#A1AFBA")
    private val gold = Color.parseColor("#F5B841")

    // build has to run before load, because load and showLibrary write into the views that build
    // creates.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        build()
        onBackPressedDispatcher.addCallback(this, backToRows)
        load()
    }

    // ── small views ─────────────────────────────────────────────────────────
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500, lines: Int = 1) =
        TextView(this).apply {
            text = s
            // Size is given in pixels through fontD, so text scales with uiScale and the clamped
            // font scale rather than with the raw sp setting.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * fontD)
            setTextColor(color)
            typeface = HomeFont.of(this@CinemaActivity, weight)
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    // Rounded background with its radius in scaled units; a stroke of 0 means no border.
    private fun shape(fill: Int, radius: Float, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dpf(radius)
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    // Makes a view a focus target with its own look: a scale, a lift and a ring drawn as the
    // foreground. onFocus runs only when focus arrives, not when it leaves.
    private fun View.focusable(
        radius: Float, scale: Float = 1.03f, ringColor: Int = Color.WHITE,
        onFocus: (() -> Unit)? = null,
    ) {
        isFocusable = true; isClickable = true
        // The system focus highlight exists from API 26 on and would draw over the ring.
        if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
        val ringPx = dp(2)
        // The ring is inset by half its stroke so it follows the rounded corner. With radius 10 at
        // 2 px per unit and a 4 px stroke, that is 20 − 2 = 18 px.
        val ringR = (dpf(radius) - ringPx / 2f).coerceAtLeast(0f)
        val ring = GradientDrawable().apply {
            cornerRadius = ringR; setStroke(ringPx, ringColor); setColor(Color.TRANSPARENT)
        }
        setOnFocusChangeListener { v, f ->
            v.animate().scaleX(if (f) scale else 1f).scaleY(if (f) scale else 1f)
                .translationZ(if (f) dpf(10f) else 0f).setDuration(150).start()
            v.foreground = if (f) ring else null
            if (f) onFocus?.invoke()
        }
    }

    // Progress is in thousandths, so callers pass per-mille values from 0 to 1000.
    private fun progressBar(pct: Int): ProgressBar =
        ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; progress = pct
            progressDrawable = getDrawable(com.cysafen.player.R.drawable.home_progress)
        }

    // Tidies category names. "ACTION MOVIES" becomes "Action Movies", while short all-capital or
    // symbol words such as "HD", "4K" or "18+" keep their case.
    private fun niceName(n: String) =
        n.trim().split(" ").joinToString(" ") { w ->
            if (w.length <= 4 && w.all { it.isUpperCase() || !it.isLetter() }) w
            else w.lowercase().replaceFirstChar { it.uppercase() }
        }

    // Uses the fixed US locale so the rating always has a dot; 6.84 shows as "6.8".
    private fun rate(r: Double) = String.format(Locale.US, "%.1f", r)

    // Turns seconds into a readable length. 30 gives "1 min" because anything under a minute
    // counts as one, 3600 gives "1 h" and 5400 gives "1 h 30 min".
    private fun length(secs: Long): String {
        val m = secs / 60
        if (m < 60) return "${maxOf(1L, m)} min"
        val h = m / 60
        return if (m % 60 == 0L) "$h h" else "$h h " + "${m % 60} min"
    }

    // Turns milliseconds into a clock. 3_725_000 is 3725 s and gives "1:02:05", 125_000 gives
    // "2:05", and negative input shows as "0:00".
    private fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%d:%02d", s / 60, s % 60)
    }

    // ── layout ──────────────────────────────────────────────────────────────
    private fun build() {
        // Layers from bottom to top: backdrop, logo mark, side shade, bottom fade, top shade,
        // poster, then the content column with the header, hero, chip slot and body.
        root = FrameLayout(this).apply { setBackgroundColor(bg) }

        // The hero area is the top 62% of the screen. The backdrop and the side shade use this
        // height, and the bottom fade starts at 55% of it.
        val heroH = (screenH * 0.62f).toInt()
        // Starts invisible; wide() fades it in only once a backdrop picture actually loads.
        backdrop = ClipSelf.on(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f
        })
        root.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, heroH))

        // Logo shown faintly, at alpha MARK, when a title has no usable picture. It is hidden
        // again as soon as a poster or backdrop appears.
        mark = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(com.cysafen.player.R.drawable.app_logo_wide)
            alpha = 0f
        }
        root.addView(
            mark, FrameLayout.LayoutParams(
                (screenW * 0.38f).toInt(), dp(if (tall) 150 else 80), Gravity.END or Gravity.TOP
            ).apply { topMargin = dp(86); setMarginEnd(dp(44)) },
        )

        // A left-to-right shade over three quarters of the width keeps the hero text readable on a
        // bright backdrop.
        root.addView(
            View(this).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xF208090C.toInt(), 0xB308090C.toInt(), 0x0008090C)
                )
            },
            FrameLayout.LayoutParams((screenW * 0.75f).toInt(), heroH),
        )

        // Fade the hero into the page below it.
        root.addView(
            View(this).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x0008090C, 0xB308090C.toInt(), bg),
                )
            },
            FrameLayout.LayoutParams(MATCH_PARENT, (heroH * 0.45f).toInt(), Gravity.TOP)
                .apply { topMargin = (heroH * 0.55f).toInt() + 1 },
        )
        // Shade behind the header, so the tabs stay readable over the backdrop.
        root.addView(
            View(this).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xD908090C.toInt(), 0x0008090C)
                )
            },
            FrameLayout.LayoutParams(MATCH_PARENT, dp(120)),
        )

        // ── poster floated right ──
        poster = ImageView(this).apply {
            // Hidden on short screens, where the hero has no room for it.
            scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f
            background = shape(surface, 8f, line); clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            visibility = if (tall) View.VISIBLE else View.GONE
        }
        // hints is true only on tall screens, so the larger poster goes with the larger hero box.
        root.addView(
            poster, FrameLayout.LayoutParams(
                if (hints) dp(120) else dp(96), if (hints) dp(180) else dp(144), Gravity.END or Gravity.TOP
            ).apply { topMargin = dp(80); setMarginEnd(dp(48)) },
        )

        // ── content ──
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(12), 0, 0)
            clipChildren = false; clipToPadding = false
        }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Shared header: logo, tabs, search, help
        val header = topBar()
        hereTab = header.activeTab
        content.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { setMarginEnd(dp(32)) })

        // Hero: title, meta chips, description, key hints
        heroBox = hero()
        // The hero box height follows the screen: 192 with key hints, 154 on other tall screens
        // and 96 otherwise.
        content.addView(heroBox, LinearLayout.LayoutParams(
            MATCH_PARENT, dp(if (hints) 192 else if (tall) 154 else 96)
        ).apply { topMargin = dp(10) })

        // View switcher and season tabs share one slot: choosing a series swaps
        // the switcher for its seasons instead of eating a second strip.
        val chipSlot = FrameLayout(this).apply { clipChildren = false; clipToPadding = false }
        switchRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            clipChildren = false; clipToPadding = false
        }
        chipSlot.addView(switchRow, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL)
            .apply { setMarginEnd(dp(32)) })
        seasonTabs = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            clipChildren = false; clipToPadding = false
        }
        seasonRow = RowScroll(this).apply {
            isHorizontalScrollBarEnabled = false; clipToPadding = false; clipChildren = false
            visibility = View.GONE; setPadding(dp(8), dp(4), dp(48), dp(4))
            addView(seasonTabs)
        }
        // The negative start margin cancels the strip's 8-unit start padding. The first season tab
        // then lines up with the switcher, while focused tabs still have room to grow.
        chipSlot.addView(seasonRow, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL)
            .apply { marginStart = -dp(8) })
        content.addView(chipSlot, LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))

        // ── the page body: category rows, or a series' episodes (swapped in place) ──
        val body = ClipSelf.on(FrameLayout(this))
        rowsList = RecyclerView(this).apply {
            layoutManager = object : LinearLayoutManager(this@CinemaActivity) {}
            adapter = rowsAdapter
            // No item animator: every notify would re-animate the visible cards.
            itemAnimator = null
            clipChildren = false; clipToPadding = false
            setPadding(0, dp(2), 0, dp(8))
            isVerticalScrollBarEnabled = false
            // Parent drives D-pad focus; RecyclerView must not move it internally.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        body.addView(rowsList, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Holds one episodeRow per episode of the selected season; renderSeries rebuilds it whole.
        seriesBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        }
        seriesScroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false; isFocusable = false
            clipChildren = false; clipToPadding = false; visibility = View.GONE
            setPadding(dp(16), dp(6), dp(48), dp(24))
            addView(seriesBox)
        }
        body.addView(seriesScroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Shared message view for the loading, empty and failure states of both the rows and the
        // episodes.
        status = text("Loading movies and series…", 13f, textSub, 400, 3).apply {
            gravity = Gravity.CENTER; Loading.attach(this)
        }
        body.addView(
            status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
                .apply { setMarginEnd(dp(8)) },
        )
        // Rows bring their own 16dp inset, so the body starts 16dp further left.
        content.addView(
            body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { marginStart = -dp(16) })

        setContentView(setupGlobalRightDrawer(root, header.menu))
    }

    // Cancels a delayed hero change first, so it does not fire while the next tab opens.
    private fun topBarGo(c: Class<*>) { cancelPendingHero(); TabNav.go(this, Intent(this, c), true) }

    // Home closes this page through TabNav. Live TV, Sports, TV Guide and Catch-up open through
    // topBarGo, and the Cinema entry acts on this page itself.
    private fun topBar(): MainTabHeader = MainTabHeader(
        this, d,
        listOf(
            "Home" to { TabNav.close(this) },
            "Live TV" to { topBarGo(LiveTvActivity::class.java) },
            "Sports" to { topBarGo(SportsActivity::class.java) },
            "TV Guide" to { topBarGo(TvGuideActivity::class.java) },
            // This page's own tab: an open series closes, otherwise focus moves
            // to the rows below.
            "Cinema" to { if (open != null) closeSeries() else focusBody() },
            "Catch-up" to { topBarGo(CatchupActivity::class.java) },
        ),
        "Cinema",
        { SearchOverlay.show(this@CinemaActivity) },
        { HelpSession.request(this@CinemaActivity) },
    )

    // ── hero: title · chips · description · keys
    private fun hero(): LinearLayout = LinearLayout(this).apply {
        // Builds the hero column and assigns heroTitle, heroChips, heroDesc and heroKeys. The
        // chips added here are placeholders shown until the first title arrives.
        orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
        heroTitle = text("Cinema", 26f, textMain, 400, if (tall) 2 else 1).apply {
            letterSpacing = -0.015f
            setPadding(0, dp(4), 0, 0)
            setShadowLayer(dpf(12f), 0f, dpf(2f), 0x99000000.toInt())
        }
        addView(heroTitle, LinearLayout.LayoutParams((screenW * 0.55f).toInt(), WRAP_CONTENT))
        heroChips = LinearLayout(this@CinemaActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        addView(heroChips, LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)).apply { topMargin = dp(9) })
        chip("▶  CINEMA", 0xFF9DE3EE.toInt(), 0xCC0B2F35.toInt(), 0x9906C5E2.toInt())
        chip("MOVIES AND SERIES")
        heroDesc = text("The movies and series of your provider.", 13f, 0xFFBEC4CC.toInt(), 400, if (tall) 3 else 1).apply {
            setPadding(0, dp(8), 0, 0); setLineSpacing(0f, 1.15f)
        }
        addView(heroDesc, LinearLayout.LayoutParams((screenW * 0.50f).toInt(), WRAP_CONTENT))
        heroKeys = LinearLayout(this@CinemaActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        addView(heroKeys, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(11) })

        // The description owns the space the title leaves free: two lines when the
        // title wraps, three when it is one line.
        if (tall) heroTitle.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val want = if (heroTitle.lineCount > 1) 2 else 3
            // The new limit is posted, so it is applied after the current layout callback. The
            // check skips the post when the limit is already right.
            if (heroDesc.maxLines != want) heroDesc.post { heroDesc.maxLines = want }
        }
    }

    // Appends one pill to heroChips. Callers clear heroChips before repainting, so chips of
    // earlier titles do not pile up.
    private fun chip(t: String, fg: Int = 0xFFE6EAEE.toInt(),
                     fill: Int = 0x9908090C.toInt(), stroke: Int = 0x40FFFFFF) {
        heroChips.addView(
            text(t, 11f, fg, weight = 700).apply {
                letterSpacing = 0.03f
                fontFeatureSettings = ""
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(9), 0, dp(9), 0)
                background = shape(fill, 6f, stroke)
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)).apply { setMarginEnd(dp(8)) },
        )
    }

    // Key caps on white; shown only where a D-pad exists.
    private fun keys(vararg pairs: Pair<String, String>) {
        // Each call replaces all hints. With no pairs, or without hints, the row is hidden.
        heroKeys.removeAllViews()
        pairs.forEachIndexed { i, (key, label) ->
            heroKeys.addView(
                text(key, 11f, bg, weight = 800).apply {
                    letterSpacing = 0.06f
                    gravity = Gravity.CENTER
                    setPadding(dp(9), 0, dp(9), 0)
                    background = shape(0xffffffff.toInt(), 6f, 0)
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)).apply {
                    if (i > 0) marginStart = dp(22)
                },
            )
            heroKeys.addView(text(label, 13f, textMain, weight = 600).apply {
                setPadding(dp(9), 0, 0, 0)
                setShadowLayer(dpf(6f), 0f, dpf(1f), 0xcc000000.toInt())
            })
        }
        heroKeys.visibility = if (hints && pairs.isNotEmpty()) View.VISIBLE else View.GONE
    }
    // Key hints appear only on tall screens of devices that report the leanback (TV) feature.
    private val hints: Boolean by lazy {
        tall && packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    // ── loading ─────────────────────────────────────────────────────────────
    private fun who() = "${prefs.server.trimEnd('/')}|${prefs.username}"

    // A JSON null becomes "", whereas optString alone would return the text "null".
    internal fun str(o: JSONObject, k: String): String =
        if (o.isNull(k)) "" else o.optString(k).trim()

    // Keeps a value only if it starts with "http", so empty, relative or placeholder values become
    // "".
    internal fun http(s: String) = s.takeIf { it.startsWith("http") }.orEmpty()

    /** XC's movie `backdrop_path` is usually a JSON array of URLs, not a string. */
    internal fun firstPicture(v: Any?): String {
        // A JSONArray gives its first element and a string is used as it is; anything else,
        // including null, gives "".
        val s = when (v) { is JSONArray -> v.optString(0); is String -> v; else -> return "" }
        return http(s)
    }

    // Malformed or null input gives null instead of throwing, and objects() turns that null into
    // an empty list.
    internal fun array(s: String?): JSONArray? = s?.let { runCatching { JSONArray(it) }.getOrNull() }

    // Entries that are not objects are skipped.
    internal fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    // The cache is reused only for the same server and username, as who() joins them, and only
    // while it is younger than FRESH_MS. A library built with a failed request has at = 0, so it
    // is never fresh.
    private fun load() = lifecycleScope.launch {
        var lib = cache?.takeIf { it.who == who() && System.currentTimeMillis() - it.at < FRESH_MS }
        if (lib == null) lib = fetch()
        // fetch returns null only when both the movie list and the series list failed.
        if (lib == null) { status.text = "The movies could not be loaded right now. Please try again."; return@launch }
        cache = lib
        this@CinemaActivity.lib = lib
        if (lib.movies.isEmpty() && lib.shows.isEmpty()) {
            status.text = "No movies or series on your plan yet."
            return@launch
        }
        // The last chosen kind is restored. Series open only when the library has series and the
        // saved choice is series, but a library with no movies always opens on series.
        val wantsSeries = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("view", "movies") == "series"
        showLibrary(series = lib.movies.isEmpty() || (lib.shows.isNotEmpty() && wantsSeries))
        // Focus starts on the first card; focusCard keeps retrying until the rows are laid out.
        focusCard(0, 0)
    }

    // The four requests run in parallel, and each failure becomes null instead of cancelling the
    // others. Results keep the order of the list, so a[0] to a[3] are movie categories, movies,
    // series categories and series.
    private suspend fun fetch(): Lib? = coroutineScope {
        val a = listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series")
            .map { act -> async { runCatching { api.player(act) }.getOrNull() } }.map { it.await() }
        // Without either title list there is nothing to show. Missing categories alone still yield
        // a library, and its titles go to the catch-all row.
        if (a[1] == null && a[3] == null) null
        else withContext(Dispatchers.Default) {
            // Turns a category list into (id, name) pairs in server order, which buildRows keeps
            // as the row order.
            val cats = { s: String? -> objects(array(s)).map { str(it, "category_id") to str(it, "category_name") } }
            // Parsing runs off the main thread, on Dispatchers.Default.
            Lib(
                // A library with a failed request is shown but not counted fresh, so the next visit asks again.
                if (null in a) 0L else System.currentTimeMillis(), who(),
                cats(a[0]),
                objects(array(a[1])).map { o ->
                    Title(
                        false, o.optInt("stream_id"), str(o, "name"), http(str(o, "stream_icon")),
                        o.optDouble("rating", 0.0), str(o, "category_id"), str(o, "container_extension"),
                        o.optLong("added"), "", "", "", "",
                    )
                },
                cats(a[2]),
                objects(array(a[3])).map { o ->
                    Title(
                        true, o.optInt("series_id"), str(o, "name"), http(str(o, "cover")),
                        o.optDouble("rating", 0.0), str(o, "category_id"), "",
                        o.optLong("last_modified"), str(o, "plot"), str(o, "genre"),
                        str(o, "releaseDate"), firstPicture(o.opt("backdrop_path")),
                    )
                },
            )
        }
    }

    // Builds the rows for the kind on show, in this order: continue watching, recently added, one
    // row per listed category in server order, then a catch-all row.
    private fun buildRows(): List<Row> {
        val lib = lib ?: return emptyList()
        val all = if (series) lib.shows else lib.movies
        val cats = if (series) lib.seriesCats else lib.movieCats
        val noun = if (series) "series" else "movies"
        // Parental lock: adult categories become a locked row, never a hidden one.
        val hide = if (ParentalLock.isEnabled(this) && !ParentalLock.isUnlocked())
            cats.filter { ADULT.containsMatchIn(it.second) }.map { it.first }.toSet()
        else emptySet()
        // Titles of hidden categories are left out of visible, which feeds only the continue and
        // recently added rows.
        val visible = all.filter { it.cat !in hide }
        // The continue strip shows only what was actually started.
        val out = mutableListOf<Row>()
        // Series follow the recent list, newest first. Movies follow library order and are capped
        // at 20. A title in a hidden category, or no longer in the library, drops out.
        val resume = if (series) recentSeries().mapNotNull { id -> visible.firstOrNull { it.id == id } }
                     else startedMovies().let { ids -> visible.filter { "${it.id}.${it.ext}" in ids }.take(20) }
        if (resume.isNotEmpty()) out += Row("continue", "Continue watching", "pick up where you left off", resume)
        // Only when the server reports dates and the library has at least six titles.
        if (visible.size >= 6 && visible.any { it.added > 0 })
            // Takes the newest 20 by added time; a library of five titles gets no such row even
            // when it has dates.
            out += Row("new", "Recently added", "the newest $noun",
                visible.sortedByDescending { it.added }.take(20))
        // Groups all titles, including those of hidden categories, in library order; the rows
        // themselves follow cats.
        val byCat = LinkedHashMap<String, MutableList<Title>>()
        for (t in all) byCat.getOrPut(t.cat) { mutableListOf() }.add(t)
        val catIds = cats.map { it.first }.toSet()
        for ((id, name) in cats) {
            // A listed category with no titles gets no row.
            val list = byCat[id] ?: continue
            // A hidden category keeps its place as a locked row with no items, and a correct PIN
            // rebuilds it.
            out += if (id in hide) Row("" + id, "" + niceName(name), "locked", emptyList(), locked = true)
            else Row("" + id, niceName(name), countLabel(list.size), list)
        }
        // Titles whose category the server did not list still show up, in one
        // more row at the end.
        val orphan = byCat.filterKeys { it !in catIds }.values.flatten()
        // Titles whose category id is missing from the category list are gathered into this row.
        // When the server listed no categories at all, this becomes the single "Movies" or
        // "Series" row.
        if (orphan.isNotEmpty())
            // The catch-all row has the key "", and its remembered card position is stored under
            // that key.
            out += Row("", if (cats.isEmpty()) (if (series) "Series" else "Movies") else "More",
                countLabel(orphan.size), orphan)
        return out
    }

    // Only movies get a singular: 1 gives "1 movie", while series always read "n series".
    private fun countLabel(n: Int) = if (series) "$n series" else if (n == 1) "1 movie" else "$n movies"

    // Switches the kind on show and saves it for the next visit. It then rebuilds the switcher and
    // the rows and goes back to the first row.
    private fun showLibrary(series: Boolean) {
        this.series = series
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("view", if (series) "series" else "movies").apply()
        buildSwitch()
        rowsData = buildRows()
        curRow = 0
        rowsAdapter.notifyDataSetChanged()
        rowsList.scrollToPosition(0)
        // The text is set even when rows exist; it is made visible only for an empty list.
        status.text = if (series) "No series yet." else "No movies yet."
        // Next, heroOf is cleared before showHero, so the first title is painted even if it is
        // already in the hero. With no unlocked titles, the hero keeps its last content.
        status.visibility = if (rowsData.isEmpty()) View.VISIBLE else View.GONE
        // The hero starts on the first title of the first unlocked row.
        rowsData.firstOrNull { !it.locked }?.items?.firstOrNull()?.let { heroOf = null; showHero(it) }
    }

    /** The Movies/Series chip of the kind on show. */
    private fun kindChip(): View? = switchRow.findViewWithTag("kind:${if (series) "Series" else "Movies"}")

    /** Switches between the movies and the series of the one library. */
    private fun buildSwitch() {
        // Needs the library. It is rebuilt on every kind switch, so the selected style moves to
        // the new kind.
        val lib = lib ?: return
        switchRow.removeAllViews()
        switchRow.addView(text("Show", 11f, textSub, 400).apply { setPadding(0, 0, dp(10), 0) })
        // A kind with no titles gets no chip, so a movies-only library shows just "Movies".
        listOfNotNull(
            if (lib.movies.isNotEmpty()) "Movies" to false else null,
            if (lib.shows.isNotEmpty()) "Series" to true else null,
        ).forEachIndexed { i, (name, kind) ->
            val sel = series == kind
            switchRow.addView(
                text(name, 12.5f, if (sel) 0xFF9DE3EE.toInt() else textMain, if (sel) 700 else 500).apply {
                    setPadding(dp(13), dp(7), dp(13), dp(7))
                    background = shape(if (sel) 0x1F06C5E2 else 0x00000000, 8f, if (sel) 0x9906C5E2.toInt() else 0x40ffffff)
                    tag = "kind:$name"
                    // Clicking the kind already on show does nothing. A switch rebuilds the chips,
                    // so focus is put back on the new chip after layout.
                    setOnClickListener { if (series != kind) { showLibrary(kind); switchRow.post { kindChip()?.requestFocus() } } }
                    focusable(8f, 1.03f)
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    if (i > 0) marginStart = dp(8)
                },
            )
        }
        // Spacer that pushes the counts to the right end.
        switchRow.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        val titles = if (series) lib.shows.size else lib.movies.size
        val cats = if (series) lib.seriesCats.size else lib.movieCats.size
        // For example, 120 movies in 8 categories read "120 movies  ·  8 categories"; a kind with
        // a single category shows no category count.
        switchRow.addView(
            text((if (series) "$titles series" else if (titles == 1) "1 movie" else "$titles movies")
                + (if (cats > 1) "  ·  " + cats + " categories" else ""), 11f, textSub, 400),
        )
    }

    // ── data ────────────────────────────────────────────────────────────────
    private fun url(kind: String, id: String, ext: String) =
        "${prefs.server.trimEnd('/')}/$kind/${prefs.username}/${prefs.password}/$id.$ext"

    private fun posKey(url: String) =
        url.substringAfter("://").split('/').let { "" + it.getOrNull(1) + "/" + it.last() }

    /** One preference store with Catch-up — a movie can be continued there too. */
    private fun posPrefs() = getSharedPreferences("xc_catchup_pos", Context.MODE_PRIVATE)

    // Positions under one minute count as not started, so a brief look does not mark a title.
    private fun resumeOf(url: String): Long =
        posPrefs().getLong(posKey(url), 0L).takeIf { it >= 60_000L } ?: 0L

    /** Every VOD id ("id.ext") that has a resume point of at least a minute. */
    private fun startedMovies(): Set<String> {
        // posKey of a dummy movie URL gives "movie/0.", so base is "movie/". A key such as
        // "movie/12.mkv" then becomes "12.mkv", the id.ext form that buildRows compares against.
        val base = posKey(url("movie", "0", "")).substringBeforeLast('/') + "/"
        // Only stored values that are Longs of at least 60 000 ms count; any other value is
        // treated as 0.
        return posPrefs().all.filterKeys { it.startsWith(base) }
            .filterValues { (it as? Long ?: 0L) >= 60_000L }.keys.map { it.removePrefix(base) }.toSet()
    }

    // Stored as comma-separated ids, newest first; unparsable parts and the empty default are
    // dropped.
    private fun recentSeries(): List<Int> =
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("recent_series", "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }

    // Moves the id to the front without duplicates and keeps ten ids. With "5,3,9" stored,
    // remembering 3 stores "3,5,9".
    private fun rememberSeries(id: Int) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("recent_series", (listOf(id) + recentSeries().filter { it != id }).take(10).joinToString(","))
            .apply()
    }

    // ── the rows ────────────────────────────────────────────────────────────
    // Card: logo · picture · shade · badge · labels · progress.
    private fun posterCard(): FrameLayout {
        // The child order is fixed: 0 logo, 1 picture, 2 shade, 3 badge, 4 labels, 5 progress.
        // bindCard reads the children by these indices, so a change here has to be made there too.
        val f = FrameLayout(this).apply {
            background = shape(surface, 10f, line); clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            layoutParams = RecyclerView.LayoutParams(cardW, cardH)
                .apply { setMarginEnd(dp(14)) }
        }
        // Placeholder is the app logo; the picture fades in over it.
        f.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(com.cysafen.player.R.drawable.app_logo) },
            FrameLayout.LayoutParams(dp(52), dp(36), Gravity.CENTER).apply { bottomMargin = dp(22) })
        // The picture starts transparent, and bindCard fades it in after a successful load.
        f.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        f.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0x1f000000, 0xf0000000.toInt())
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Badge: the rating, or a resume mark on a started title.
        f.addView(text("", 9.5f, 0xffffffff.toInt(), weight = 800).apply {
            letterSpacing = 0.04f; fontFeatureSettings = ""
            setPadding(dp(6), dp(2), dp(6), dp(2))
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, dp(7), dp(7), 0) })
        f.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(9), 0, dp(9), dp(9))
            addView(text("", 12f, textMain, 700, 2).apply { setLineSpacing(0f, 1.1f) })
            addView(text("", 10.5f, 0xFFBEC4CC.toInt(), 400).apply { setPadding(0, dp(3), 0, 0) })
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // How far a started movie has been watched.
        f.addView(progressBar(0), FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.BOTTOM)
            .apply { setMargins(dp(9), 0, dp(9), dp(4)) })
        return f
    }

    // Fills a recycled card with item idx of row r. Everything a previous title could have left on
    // the view is reset here.
    private fun bindCard(box: FrameLayout, r: Row, rowIdx: Int, idx: Int) {
        val t = r.items[idx]
        val icon = box.getChildAt(1) as ImageView
        val badge = box.getChildAt(3) as TextView
        val labels = box.getChildAt(4) as LinearLayout
        val prog = box.getChildAt(5) as ProgressBar
        (labels.getChildAt(0) as TextView).text = t.title
        (labels.getChildAt(1) as TextView).apply { text = t.year; visibility = if (t.year.isBlank()) View.GONE else View.VISIBLE }
        // Any running fade is stopped and the logo shown again, because the view may still hold
        // the previous title's picture.
        icon.animate().cancel(); icon.alpha = 0f; box.getChildAt(0).visibility = View.VISIBLE
        if (t.icon.isBlank()) {
            // A request is still made for a card without a picture, which replaces any load still
            // pending on this recycled view.
            Coil.imageLoader(icon.context).enqueue(ImageRequest.Builder(icon.context).data(null).target(icon).build())
        } else {
            Coil.imageLoader(icon.context).enqueue(ImageRequest.Builder(icon.context).data(t.icon).target(icon).listener(
                onSuccess = { _, _ -> icon.animate().alpha(1f).setDuration(200).start(); box.getChildAt(0).visibility = View.GONE }
            ).build())
        }
        // Series have no resume point per title; their mark comes from the continue row instead.
        val resume = if (t.series) 0L else resumeOf(url("movie", t.id.toString(), t.ext))
        // A started movie or a continued series shows its mark; otherwise the rating.
        when {
            // A resume mark wins over the rating. A series gets CONTINUE only inside the continue
            // row, because its resume value is always 0.
            resume > 0L || (t.series && r.key == "continue") -> {
                badge.text = if (t.series) "CONTINUE" else "RESUME"; badge.setTextColor(bg)
                badge.background = shape(gold, 5f); badge.visibility = View.VISIBLE
            }
            t.rating > 0 -> {
                badge.text = "" + rate(t.rating); badge.setTextColor(Color.WHITE)
                badge.background = shape(0xb3000000.toInt(), 5f); badge.visibility = View.VISIBLE
            }
            else -> badge.visibility = View.GONE
        }
        // The length comes from the details fetched for the hero, so the bar appears only once
        // that movie has been in the hero and the card is bound again.
        val total = if (t.series) 0L else infos[t.id]?.secs ?: 0L
        prog.visibility = if (resume > 0L && total > 0L) View.VISIBLE else View.GONE
        // Resume is in milliseconds and the length in seconds, so their quotient is already in
        // thousandths. 600 000 ms into a 1200 s movie gives 500, half the bar.
        if (resume > 0L && total > 0L) prog.progress = (resume / total).toInt().coerceIn(0, 1000)
        // Scrolling recycles cards: a card without focus must not keep the
        // previous one's focus scale and ring.
        if (!box.hasFocus()) {
            box.animate().cancel(); box.scaleX = 1f; box.scaleY = 1f
            box.translationZ = 0f; box.foreground = null
        }
        // dispatchKeyEvent reads this tag to locate focus.
        box.tag = At(rowIdx, idx)
        // Focus records this card as the row's position and this row as curRow, then schedules the
        // hero after the default delay.
        box.focusable(10f, 1.08f, Color.WHITE) { rowPos[r.key] = idx; curRow = rowIdx; scheduleHero(t) }
        box.setOnClickListener {
            // In touch mode the first tap only shows the title in the hero;
            // tapping the shown title opens it.
            if (box.isInTouchMode && heroOf != t) scheduleHero(t, 0)
            else openTitle(t)
        }
        // A long press does what MENU does: a started movie offers resume or start over.
        box.setOnLongClickListener { options(t); true }
    }

    private fun lockedCard(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        background = shape(surface, 10f, line)
        // The locked card is about 2.3 poster widths wide.
        layoutParams = RecyclerView.LayoutParams(dp(236), cardH)
        addView(
            text("", 22f, textMain, 500, 1).apply { gravity = Gravity.CENTER },
        )
        addView(text("This category is locked", 13f, textMain, 700, 1).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(10), 0, 0)
        })
        addView(text("Select it and enter your PIN", 11f, textSub, 400, 1).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0)
        })
    }

    // The locked card is always index 0 of its row.
    private fun bindLocked(v: View, rowIdx: Int) {
        v.tag = At(rowIdx, 0)
        v.focusable(10f, 1.03f, Color.WHITE) { curRow = rowIdx }
        v.setOnClickListener {
            // After a correct PIN the rows are rebuilt, and focus returns to the same row's first
            // card.
            PinPrompt.ask(this) { rowsData = buildRows(); rowsAdapter.notifyDataSetChanged(); focusCard(rowIdx, 0) }
        }
    }

    // ── the shelf ───────────────────────────────────────────────────────────
    private fun focusCard(row: Int, idx: Int, tries: Int = 0) {
        // Moves focus to card idx of row row. If the row or card is not laid out yet, it scrolls
        // towards it and retries every 16 ms, up to 26 attempts. No rows, or an open series,
        // cancels any pending target, because the rows are hidden then.
        if (rowsData.isEmpty() || open != null) { want = null; return }
        val r = row.coerceIn(0, rowsData.size - 1)
        // The index is clamped to the row: a locked row has one card, and a move right past the
        // last card stays on it.
        val i = idx.coerceIn(0, maxOf(0, (if (rowsData[r].locked) 1 else rowsData[r].items.size) - 1))
        // The first call records the target. A retry whose target has since been replaced by a
        // newer call stops.
        if (tries == 0) want = At(r, i)
        else if (want?.row != r || want?.idx != i) return
        val vh = rowsList.findViewHolderForAdapterPosition(r) as? RowHolder
        val target = vh?.strip?.findViewHolderForAdapterPosition(i)?.itemView
        if (vh != null && target != null && rowsList.isLaidOut) {
            // Bottom padding lets the last row scroll to the top.
            want = null
            // The space left below this row when it sits at the top. Raising the bottom padding to
            // that amount lets even the last row scroll up to the top.
            val tall = rowsList.height - rowsList.paddingTop - vh.itemView.height
            if (tall > rowsList.paddingBottom) rowsList.setPadding(0, rowsList.paddingTop, 0, tall)
            // The distance that brings this row to the top of the list.
            val delta = vh.itemView.top - rowsList.paddingTop
            // Focus the card before the scroll moves it.
            target.requestFocus()
            if (delta != 0) rowsList.smoothScrollBy(0, delta)
            return
        }
        // After 26 misses the target is given up.
        if (tries > 25) { want = null; return }
        if (vh == null) {
            // Jump to the row only on the first miss, so later retries do not
            // fight the scroll.
            if (tries == 0) (rowsList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(r, 0)
        } else vh.strip.scrollToPosition(i)
        // Each retry is posted on the main handler, which onDestroy clears.
        handler.postDelayed({ focusCard(r, i, tries + 1) }, 16)
    }

    // With a series open, focus goes to the first episode, or else to the first season tab.
    // Otherwise it returns to the remembered card of curRow.
    private fun focusBody() {
        if (open != null) {
            (seriesBox.getChildAt(0) ?: seasonTabs.getChildAt(0))?.requestFocus()
            return
        }
        if (rowsData.isEmpty()) return
        val r = curRow.coerceIn(0, rowsData.size - 1)
        focusCard(r, rowPos[rowsData[r].key] ?: 0)
    }

    // Only key-down events are handled here, and only while something is focused and the library
    // is loaded. Other events, and keys not consumed below, go to TopBarFocus.up and then to the
    // default dispatch.
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val f = currentFocus
        if (event.action == android.view.KeyEvent.ACTION_DOWN && f != null && lib != null) {
            // The vertical D-pad moves of this page are decided here.
            val k = event.keyCode
            val tag = f.tag
            if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                // Off the app bar, the next stop is the switcher or season tabs,
                // else the body.
                if (f === hereTab) {
                    // With a series open, DOWN goes to the selected season's tab; otherwise it
                    // goes to the chip of the kind on show. When neither exists, it goes straight
                    // to the body.
                    val into: View? = if (open != null) seasonTabs.findViewWithTag<View>("season:$season")
                               else kindChip()
                    if (into != null) into.requestFocus() else focusBody()
                    return true
                }
                // The switcher row is exactly one stop from the rows.
                if (tag is String && tag.startsWith("kind:")) { focusBody(); return true }
            }
            // Card moves apply only on the rows; on the episode view the default focus search
            // handles the keys.
            if (tag is At && open == null) {
                // A pending move's target, not the focused card, is where the
                // next step starts from.
                val at = want ?: tag
                if (k == android.view.KeyEvent.KEYCODE_MENU) {
                    // MENU on a locked card finds no item and does nothing, but the key is still
                    // consumed.
                    rowsData.getOrNull(at.row)?.items?.getOrNull(at.idx)?.let(::options)
                    return true
                }
                when (k) {
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // RIGHT past the last card is clamped by focusCard, so focus stays where
                        // it is.
                        focusCard(at.row, at.idx + 1); return true }
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // LEFT on the first card is consumed, so focus cannot leave the row
                        // sideways.
                        if (at.idx > 0) focusCard(at.row, at.idx - 1); return true }
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        // UP enters the previous row at its remembered card. From the first row it
                        // drops the pending move and goes to the switcher, or to the app bar when
                        // there is no kind chip.
                        if (at.row > 0) focusCard(at.row - 1, rowPos[rowsData[at.row - 1].key] ?: 0)
                        else { want = null; (kindChip() ?: hereTab)?.requestFocus() }
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // DOWN on the last row is consumed and does nothing.
                        if (at.row < rowsData.size - 1)
                            focusCard(at.row + 1, rowPos[rowsData[at.row + 1].key] ?: 0)
                        return true }
                }
            }
        }
        if (TopBarFocus.up(this, hereTab, event)) return true
        return super.dispatchKeyEvent(event)
    }

    // Debounces the hero. Each new focus cancels the pending change, so moving along a row paints
    // only the card it stops on, 450 ms later. A tap passes 0.
    private fun scheduleHero(t: Title, delay: Long = 450L) {
        cancelPendingHero()
        val r = Runnable { showHero(t) }
        handler.postDelayed(r, delay)
        pendingHero = r
    }
    private fun cancelPendingHero() { pendingHero?.let(handler::removeCallbacks); pendingHero = null }

    // ── the hero ────────────────────────────────────────────────────────────
    private fun showHero(t: Title) {
        // The same title, by identity, needs no repaint; callers clear heroOf to force one.
        if (heroOf === t) return
        heroOf = t
        heroTitle.text = t.title
        paintHero(t)
        // Fade the panel in from partly visible, not from nothing.
        heroBox.alpha = 0.4f
        heroBox.animate().alpha(1f).setDuration(300).start()

        // The previous backdrop fades out and the poster is hidden at once; each comes back only
        // when this title's picture loads.
        backdrop.animate().cancel(); backdrop.animate().alpha(0f).setDuration(200).start()
        poster.animate().cancel(); poster.alpha = 0f
        if (t.icon.isBlank()) {
            Coil.imageLoader(poster.context).enqueue(ImageRequest.Builder(poster.context).data(null).target(poster).build())
            // Without a poster, the faint logo mark stands in.
            mark.alpha = MARK
        } else {
            mark.alpha = 0f
            // The poster fades in only while the backdrop is mostly hidden; if the backdrop came
            // first, the poster stays out.
            Coil.imageLoader(poster.context).enqueue(ImageRequest.Builder(poster.context).data(t.icon).target(poster)
                .listener(
                    // A missing poster brings the logo mark back.
                    onSuccess = { _, _ -> if (heroOf === t && backdrop.alpha < 0.5f) poster.animate().alpha(1f).setDuration(300).start() },
                    onError = { _, _ -> if (heroOf === t) mark.alpha = MARK },
                ).build())
        }
        // Series bring their backdrop from the list. Movies use the cached details, or else fetch
        // get_vod_info.
        if (t.series) wide(t, t.backdrop)
        else if (t.id in infos) wide(t, infos[t.id]?.backdrop ?: "")
        else lifecycleScope.launch {
            val body = runCatching { api.player("get_vod_info", "vod_id" to t.id) }.getOrNull()
            val parsed = body?.let { runCatching { info(it) }.getOrNull() }
            // The detail cache is simply emptied once it holds more than 300 entries. A body that
            // parses to no info is kept as null, which paintHero reads as no description rather
            // than still loading.
            if (infos.size > 300) infos.clear()
            // A failed request is not kept, so the details are asked again next time.
            if (body != null) infos[t.id] = parsed
            // Only the title still in the hero may repaint it.
            if (heroOf === t) { paintHero(t); wide(t, parsed?.backdrop ?: "") }
        }
    }

    // A blank URL leaves the poster or the mark in place.
    private fun wide(t: Title, url: String) {
        if (url.isBlank()) return
        // On success for the title still shown, the backdrop fades in to 0.85 and replaces both
        // the poster and the mark.
        Coil.imageLoader(backdrop.context).enqueue(
            ImageRequest.Builder(backdrop.context).data(url).target(backdrop)
                .listener(
                    onSuccess = { _, _ ->
                        if (heroOf === t) { backdrop.animate().alpha(0.85f).setDuration(500).start(); poster.animate().alpha(0f).setDuration(300).start(); mark.alpha = 0f }
                    },
                ).build(),
        )
    }

    // Maps a movie id to details parsed from get_vod_info. A null value means the details were
    // fetched but held no info; a missing key means they were not fetched yet or the request
    // failed.
    private val infos = HashMap<Int, Info?>()

    private class Info(val plot: String, val genre: String, val year: String, val secs: Long, val backdrop: String)

    // Reads the "info" object of a get_vod_info body. JSON errors are thrown to the caller, which
    // wraps the call in runCatching.
    private fun info(body: String): Info? {
        val i = JSONObject(body).optJSONObject("info") ?: return null
        // Prefers duration_secs. Otherwise "duration", split on colons, must give three numbers:
        // "01:32:10" gives 3600 + 1920 + 10 = 5530. Anything else gives 0.
        val secs = i.optLong("duration_secs").takeIf { it > 0 }
            ?: (str(i, "duration").split(':').mapNotNull { it.toLongOrNull() }
                .takeIf { it.size == 3 }?.let { (h, m, s) -> h * 3600 + m * 60 + s })
            ?: 0L
        // Both key spellings are tried, releasedate first.
        val releaseDate = str(i, "releasedate").ifBlank { str(i, "release_date") }
        return Info(
            str(i, "plot").ifBlank { str(i, "description") },
            str(i, "genre"),
            releaseDate.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty(),
            secs,
            firstPicture(i.opt("backdrop_path")),
        )
    }

    // Rebuilds the chips, the description and the key hints from the title, its cached details,
    // its saved position and the open series' seasons. It is called again whenever any of these
    // arrive or change.
    private fun paintHero(t: Title) {
        val i = if (!t.series) infos[t.id] else null
        val resume = if (!t.series) resumeOf(url("movie", t.id.toString(), t.ext)) else 0L
        val secs = i?.secs ?: 0L

        heroChips.removeAllViews()
        // The kind chip always comes first. It is followed, when known, by year, genre cut to 36
        // characters, rating, length, the season count of an open series and the resume position.
        chip(if (t.series) "▶  SERIES" else "▶  MOVIE", 0xFF9DE3EE.toInt(), 0xCC0B2F35.toInt(), 0x9906C5E2.toInt())
        // The title's own year and genre win; the details fill in only what is blank.
        val year = t.year.ifBlank { i?.year.orEmpty() }.takeIf(String::isNotBlank)
        if (year != null) chip(year)
        val genre = t.genre.ifBlank { i?.genre.orEmpty() }.takeIf(String::isNotBlank)
        if (genre != null) chip(genre.take(36))
        if (t.rating > 0) chip("" + rate(t.rating), gold, 0xCC2A2110.toInt(), 0x80F5B841.toInt())
        if (secs > 0) chip(length(secs))
        if (t.series && open === t && seasons.isNotEmpty()) {
            // For example, two seasons of 10 and 8 episodes give "2 seasons  ·  18 episodes".
            val eps = seasons.values.sumOf { it.size }
            chip("${if (seasons.size == 1) "1 season" else "${seasons.size} seasons"}" + "  ·  "
                + if (eps == 1) "1 episode" else "$eps episodes")
        }
        // The saved resume position.
        if (resume > 0) chip("Watched to " + clock(resume), gold, 0xCC2A2110.toInt(), 0x80F5B841.toInt())

        val plot = t.plot.ifBlank { i?.plot.orEmpty() }
            .ifBlank {
                // While a movie's description is still loading, show nothing
                // rather than "No description".
                when {
                    t.series -> "Select it to see its seasons and episodes."
                    // When infos holds the id, even with a null value, the fetch has finished, so
                    // a missing description is final.
                    infos.containsKey(t.id) -> "No description for this movie."
                    else -> ""
                }
            }
        heroDesc.text = plot
        // Hints follow the state: an open series, a closed series, a started movie with resume and
        // start over, or a plain play.
        if (t.series && open === t) keys("OK" to "Watch an episode", "BACK" to "All series")
        else if (t.series) keys("OK" to "Seasons and episodes")
        else if (resume > 0) keys("OK" to "Resume at ${clock(resume)}", "HOLD OK" to "Play from the start")
        else keys("OK" to "Play")
    }

    // ── open / play / episodes ──────────────────────────────────────────────
    private fun openTitle(t: Title) = if (t.series) openSeries(t) else playMovie(t)

    /** Menu or long press: a started movie asks whether to resume or start over. */
    private fun options(t: Title) {
        // A series has no choice to make and simply opens.
        if (t.series) { openSeries(t); return }
        val link = url("movie", t.id.toString(), t.ext)
        val at = resumeOf(link)
        // A movie without a saved position of at least a minute plays straight away.
        if (at <= 0) { playMovie(t); return }
        showChoiceDialog(t.title, listOf("Resume at ${clock(at)}", "Play from the start"), 0) { choice ->
            if (choice == 1) posPrefs().edit().remove(posKey(link)).apply()
            playMovie(t)
        }
    }

    // Plays one movie as a one-item list, using whatever details were already fetched for the
    // hero.
    private fun playMovie(t: Title) {
        // Uses the info already fetched for the hero, if any.
        val i = infos[t.id]
        // For example, year "1995", genre "Crime" and rating 8.3 give "1995  ·  Crime  ·  8.3".
        // Blank parts are skipped, and an empty result falls back to "Movie".
        val chips = listOf(t.year.ifBlank { i?.year.orEmpty() },
            t.genre.ifBlank { i?.genre.orEmpty() },
            if (t.rating > 0) "" + rate(t.rating) else "")
            .filter(String::isNotBlank).joinToString("  ·  ")
        play(
            chips.ifBlank { "Movie" }, t.icon,
            listOf(item(t.title, t.plot.ifBlank { i?.plot.orEmpty() }, i?.secs ?: 0,
                url("movie", t.id.toString(), t.ext))),
        )
    }

    // One player entry. start is 0 and end is the length in milliseconds, so an unknown length
    // gives end 0.
    private fun item(title: String, desc: String, secs: Long, url: String) = JSONObject()
        .put("title", title).put("desc", desc).put("start", 0L).put("end", secs * 1000).put("url", url)

    // Nothing starts for an empty list; otherwise a pending hero change is dropped first.
    private fun play(sub: String, cover: String, items: List<JSONObject>) {
        if (items.isEmpty()) return
        cancelPendingHero()
        // The player gets the subtitle, the cover and the entries as one JSON array string.
        startActivity(
            Intent(this, CatchupPlayerActivity::class.java)
                .putExtra("stream", 1).putExtra("channel", sub)
                .putExtra("logo", cover).putExtra("shows", JSONArray(items).toString()),
        )
    }

    // ── series: seasons and episodes ────────────────────────────────────────
    private fun openSeries(t: Title) {
        // Swaps the body to the episode view at once and loads the episodes in the background.
        open = t
        backToRows.isEnabled = true
        cancelPendingHero()      // a pending scheduleHero must not repaint the movie backdrop over the series'
        want = null              // drop any pending row move
        // Clearing the previous series' seasons keeps paintHero from showing their episode count.
        seasons = emptyMap()
        season = ""
        // Clearing heroOf forces showHero to repaint even if this series is already in the hero,
        // so it picks up the open-series keys.
        heroOf = null
        showHero(t)
        switchRow.visibility = View.GONE
        seasonRow.visibility = View.VISIBLE
        rowsList.visibility = View.GONE
        seriesScroll.visibility = View.VISIBLE
        seasonTabs.removeAllViews()
        seriesBox.removeAllViews()
        status.text = "Loading the episodes…"; status.visibility = View.VISIBLE
        lifecycleScope.launch {
            val body = runCatching { api.player("get_series_info", "series_id" to t.id) }.getOrNull()
            val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
            // If the series was closed or another one opened while loading, this result is
            // dropped.
            if (open !== t) return@launch
            seasons = seasonsOf(json)
            if (seasons.isEmpty()) {
                // A null json means the request or the parse failed; parsed json with no seasons
                // means the series has no episodes yet.
                status.text = if (json == null) "The episodes could not be loaded right now. Please try again."
                              else "No episodes yet."
                return@launch
            }
            // Once the episodes are in, the message goes away. The season chosen is the first one
            // containing an episode with a saved position, or else the first key.
            status.visibility = View.GONE
            // Start on the first season with a started episode, else the first.
            season = seasons.entries.firstOrNull { (_, eps) -> eps.any { resumeOf(episodeUrl(it)) > 0L } }?.key
                ?: seasons.keys.first()
            // The episode-count chip needs the seasons: paint again now they arrived.
            paintHero(t)
            renderSeries()
        }
    }

    // Accepts episodes either as an object keyed by season or as an array of per-season arrays;
    // anything else gives an empty map.
    private fun seasonsOf(j: JSONObject?): Map<String, List<JSONObject>> {
        val out = LinkedHashMap<String, List<JSONObject>>()
        // Numeric keys sort ascending and non-numeric ones go last, so "10", "2", "1" become 1, 2,
        // 10.
        when (val e = j?.opt("episodes")) {
            // Season keys in numeric order.
            is JSONObject -> e.keys().asSequence().toList()
                .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                .forEach { out[it] = objects(e.optJSONArray(it)) }
            is JSONArray -> for (k in 0 until e.length()) {
                val eps = objects(e.optJSONArray(k))
                // In the array form, the key is the "season" of the season's first episode, or
                // else position + 1. An empty inner array is skipped, and two arrays naming the
                // same season keep the later one.
                if (eps.isNotEmpty()) out[eps.first().optInt("season", k + 1).toString()] = eps
            }
        }
        // Seasons without episodes are dropped, so a non-empty result always has something to
        // play.
        return out.filterValues { it.isNotEmpty() }
    }

    private fun episodeUrl(e: JSONObject): String {
        val id = str(e, "id")
        val ext = str(e, "container_extension")
        // A missing extension defaults to "mp4". This URL is both the play link and, through
        // posKey, the resume key.
        return url("series", id, ext.ifBlank { "mp4" })
    }

    // Rebuilds the season tabs and the episode list of season. keep names the tag of the view to
    // focus afterwards.
    private fun renderSeries(keep: String? = null) {
        val t = open ?: return
        seasonTabs.removeAllViews()
        for ((i, k) in seasons.keys.withIndex()) {
            val on = k == season
            seasonTabs.addView(
                text("Season $k", 12.5f, if (on) bg else textMain, if (on) 600 else 500).apply {
                    setPadding(dp(14), dp(7), dp(14), dp(7))
                    background = shape(if (on) 0xffffffff.toInt() else 0x1affffff, 8f)
                    tag = "season:$k"
                    // Clicking the current season does nothing; another season re-renders the view
                    // and keeps focus on its tab.
                    setOnClickListener { if (season != k) { season = k; renderSeries("season:$k") } }
                    // The selected tab has a white fill, so its focus ring is cyan instead of
                    // white.
                    focusable(8f, 1.03f, if (on) 0xFF06C5E2.toInt() else 0xffffffff.toInt())
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    if (i > 0) marginStart = dp(6)
                },
            )
        }

        seriesBox.removeAllViews()
        val eps = seasons[season] ?: emptyList()
        // Focus lands on the first started episode, if any.
        var carry: View? = null
        eps.forEachIndexed { i, ep ->
            val row = episodeRow(t, eps, i)
            seriesBox.addView(
                row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply { if (i > 0) topMargin = dp(6) },
            )
            // The first episode with a saved position becomes the default focus.
            if (carry == null && resumeOf(episodeUrl(ep)) > 0L) carry = row
        }
        seriesScroll.scrollTo(0, 0)
        // A requested tag is looked up among the episodes, then the season tabs.
        (keep?.let { seriesBox.findViewWithTag<View>(it) ?: seasonTabs.findViewWithTag(it) } ?: carry ?: seriesBox.getChildAt(0))
            ?.let { seriesBox.post(it::requestFocus) }
    }

    /** One episode: number · title · plot · length · play button. */
    private fun episodeRow(t: Title, eps: List<JSONObject>, i: Int): LinearLayout {
        // Builds one episode row. Its tag "ep:<id>" lets onRestart and renderSeries put focus back
        // on it.
        val e = eps[i]
        val inf = e.optJSONObject("info") ?: JSONObject()
        // Length in seconds; it is 0 when absent, which hides both the length text and the
        // progress bar.
        val secs = inf.optLong("duration_secs")
        val at = resumeOf(episodeUrl(e))

        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = shape(surface, 6f, line)
            addView(
                text("" + e.optInt("episode_num", i + 1), 12f, textSub, 400).apply { fontFeatureSettings = "" },
                LinearLayout.LayoutParams(dp(46), WRAP_CONTENT),
            )
            addView(LinearLayout(this@CinemaActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(str(e, "title").ifBlank { "Episode ${i + 1}" }, 13f, textMain, 600, 1))
                val plot = str(inf, "plot")
                if (plot.isNotBlank()) addView(text(plot, 11f, textSub, 400, 2).apply { setPadding(0, dp(3), 0, 0) })
                if (at > 0L && secs > 0L)
                    // The same thousandths rule as on the cards: milliseconds divided by seconds.
                    addView(progressBar((at / secs).toInt().coerceIn(0, 1000)),
                        LinearLayout.LayoutParams(dp(160), dp(2)).apply { topMargin = dp(6) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (secs > 0) addView(
                text(length(secs), 11f, textSub, 400).apply { fontFeatureSettings = "" },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) },
            )
            addView(text(if (at > 0L) "▶  Resume" else "▶  Watch", 11.5f, bg, 600, 1).apply {
                setPadding(dp(12), dp(6), dp(12), dp(6))
                background = shape(0xffffffff.toInt(), 8f)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) })
            tag = "ep:" + str(e, "id")
            // Remembers the series for the continue row, then plays from this episode to the end
            // of the season as one list.
            setOnClickListener {
                rememberSeries(t.id)
                play(
                    "${t.title}  ·  Season $season", t.icon,
                    eps.drop(i).mapIndexed { n, ep ->
                        val x = ep.optJSONObject("info") ?: JSONObject()
                        // When an episode has no episode_num, its number is its position in the
                        // season, counted from 1.
                        item(
                            "E" + ep.optInt("episode_num", n + i + 1) + "  ·  "
                                + str(ep, "title").ifBlank { "Episode" },
                            str(x, "plot"), x.optLong("duration_secs"), episodeUrl(ep),
                        )
                    },
                )
            }
            focusable(6f, 1.015f)
        }
    }

    // Returns from the episode view to the rows; a second call does nothing.
    private fun closeSeries() {
        if (open == null) return
        open = null
        backToRows.isEnabled = false
        seasonRow.visibility = View.GONE
        switchRow.visibility = View.VISIBLE
        seriesScroll.visibility = View.GONE
        rowsList.visibility = View.VISIBLE
        status.visibility = View.GONE
        // The rows are rebuilt, since playing an episode may have moved the series into the
        // continue row.
        refreshRows()
        // Repaint the hero without the open series' chips and keys.
        heroOf?.let(::paintHero)
    }

    /** Rebuild the rows from data and return focus to the same row. */
    private fun refreshRows() {
        // The row is found again by its key, because a new continue or recently added row shifts
        // the indices. A key that no longer exists falls back to row 0.
        val keep = rowsData.getOrNull(curRow)?.key
        rowsData = buildRows()
        rowsAdapter.notifyDataSetChanged()
        val r = rowsData.indexOfFirst { it.key == keep }.coerceAtLeast(0)
        if (rowsData.isNotEmpty()) focusCard(r, rowPos[rowsData[r].key] ?: 0)
    }

    // Runs when the page comes back into view after being stopped, for example after the player.
    override fun onRestart() {
        super.onRestart()
        if (lib == null) return
        // Coming back from the player: resume marks and progress may have changed.
        if (open != null) {
            // The focused episode or season tab passes its tag on, so focus returns to the same
            // view.
            val focused = currentFocus?.tag as? String
            renderSeries(focused)
        } else refreshRows()
        heroOf?.let(::paintHero)
    }

    // A pending hero change must not fire once the page is hidden.
    override fun onStop() { cancelPendingHero(); super.onStop() }
    // Removes all pending focus retries and hero changes.
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private class RowHolder(
        v: View, val title: TextView, val sub: TextView, val strip: RecyclerView,
    ) : RecyclerView.ViewHolder(v)

    // One vertical item per Row, each with a title line and its own horizontal strip of cards.
    private inner class RowsAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = rowsData.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val v = LinearLayout(parent.context)
            v.orientation = LinearLayout.VERTICAL
            v.clipChildren = false
            v.clipToPadding = false
            v.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            val h = LinearLayout(parent.context)
            h.orientation = LinearLayout.HORIZONTAL
            h.gravity = Gravity.BOTTOM
            h.setPadding(dp(16), dp(6), 0, 0)
            val title = text("", 18f, textMain, 400, 1)
            val sub = text("", 11f, textSub, 400, 1)
            sub.setPadding(dp(10), 0, 0, dp(2))
            h.addView(title)
            h.addView(sub)
            v.addView(h)

            val strip = RecyclerView(parent.context)
            strip.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
            strip.setRecycledViewPool(cardPool)
            strip.itemAnimator = null
            strip.clipChildren = false
            strip.clipToPadding = false
            strip.setPadding(dp(16), dp(12), dp(48), dp(14))
            strip.isHorizontalScrollBarEnabled = false
            // The PARENT list moves focus; the strip must not also try.
            strip.isFocusable = false
            strip.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // The strip is one card tall plus 26 units, the strip's vertical padding, so focused
            // cards can scale without being clipped.
            v.addView(strip, LinearLayout.LayoutParams(MATCH_PARENT, cardH + dp(26)))
            return RowHolder(v, title, sub, strip)
        }

        override fun onBindViewHolder(h: RowHolder, position: Int) {
            val r = rowsData[position]
            h.title.text = r.title
            h.sub.text = r.sub
            // Each bind gives the strip a fresh CardAdapter for its row, so rebuilt rows show new
            // data after notifyDataSetChanged.
            h.strip.adapter = CardAdapter(position, r)
            // The strip reopens at the card last focused in that row.
            h.strip.scrollToPosition(rowPos[r.key] ?: 0)
        }
    }

    // Type 1 is the locked card and type 0 a poster card. In the shared pool, the type keeps the
    // two kinds of view from being reused for each other.
    private inner class CardAdapter(private val row: Int, private val r: Row) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = if (r.locked) 1 else r.items.size
        override fun getItemViewType(position: Int) = if (r.locked) 1 else 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(if (viewType == 1) lockedCard() else posterCard()) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (r.locked) bindLocked(holder.itemView, row) else bindCard(holder.itemView as FrameLayout, r, row, position)
        }
    }

    // Companion state lives as long as the process, so the cached library serves a later visit of
    // the page.
    companion object {
        /**
         * Alpha of the faint logo mark shown when a title has no picture.
         */
        private const val MARK = 0.16f
        private const val PREFS = "xc_cinema"
        /** How long the cached library is used before it is fetched again. */
        private const val FRESH_MS = 10 * 60_000L
        /**
         * Matched anywhere in a category name, ignoring case.
         */
        private val ADULT = Regex("ADULT|XXX|18\\+", RegexOption.IGNORE_CASE)

        /** The library survives leaving the page: a second visit is instant.
         *  Ten minutes, then it re-fetches. Same provider and user only. */
        private var cache: Lib? = null

        /** Opens Cinema from any screen. */
        fun open(a: Activity) {
            // Passes true as TabNav.go's last argument unless the caller is DashboardActivity.
            TabNav.go(a, Intent(a, CinemaActivity::class.java), a !is DashboardActivity)
        }
    }
}
