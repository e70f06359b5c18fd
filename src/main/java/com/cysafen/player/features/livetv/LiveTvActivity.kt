/*
 * Shows a three-pane live TV screen built entirely in code: category pills, the chosen category's
 * channel rows, and a hero panel for the focused channel. onCreate builds the views, then
 * reloadAll fills the channel list, the favourites and the categories from the database, syncing
 * from the server when asked or when nothing is stored. selectCategory fills channels for the
 * adapter and starts a guide load. Focus changes reach selectCategory and showHero through one
 * shared debounce slot on the main handler. A minute tick refreshes the guide while the screen is
 * started.
 */
package com.cysafen.player.features.livetv

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.base.BaseActivity
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.core.ui.MainTabHeader
import com.cysafen.player.core.ui.TabNav
import com.cysafen.player.core.ui.TopBarFocus
import com.cysafen.player.features.catchup.CatchupActivity
import com.cysafen.player.features.cinema.CinemaActivity
import com.cysafen.player.features.dashboard.home.HomeFont
import com.cysafen.player.features.discover.ChannelLauncher
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.sports.SportsActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Live TV: the categories on the left, the chosen category's channels with what is on now
 * and next, and a hero with the focused channel. Extras: `category_id` ("fav" = favourites)
 * and `category_name`.
 */
class LiveTvActivity : BaseActivity() {

    override val fadesAsTab = true

    /** What a channel shows now and next. */
    class Now(val cur: EpgEntity?, val next: EpgEntity?)

    /** A category of the list; "fav" is the favourites. */
    class Cat(val id: String, val name: String, val count: Int)

    /**
     * Screen density, so dp(12) is 24 px at density 2.0; dp truncates, so dp(3) at density 1.5
     * gives 4 px, not 4.5.
     */
    private val d: Float by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * d).toInt()

    /**
     * Main-thread handler that carries the minute tick and the focus debounce; onDestroy clears
     * everything posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { PreferenceManager(this) }
    internal val db by lazy { DatabaseProvider.get(this) }

    // ── data ────────────────────────────────────────────────────────────────
    private var all: List<ChannelEntity> = emptyList()
    /**
     * Built in reloadAll from favourites whose item id parses as an Int; other ids are dropped,
     * and with duplicate ids the last position wins.
     */
    private var favs: Map<Int, Int> = emptyMap()            // stream id → favourite position
    private var cats: List<Cat> = emptyList()
    /**
     * Id of the category on screen; it keeps the requested id even when no such pill exists, so
     * "fav" survives the Favourites pill being absent.
     */
    private var current: String? = null
    /**
     * Rows the adapter reads directly; each replacement is followed by notifyDataSetChanged in
     * selectCategory.
     */
    internal var channels: List<ChannelEntity> = emptyList()
    /**
     * Checked before seen by nowOf; selectCategory empties it on each category change.
     */
    internal var guide: Map<String, Now> = emptyMap()
    internal val seen = HashMap<String, Now>()               // every guide loaded, for instant now/next
    /**
     * Replies flagged limited are not cached, and failed requests store nothing.
     */
    private val arts = HashMap<String, String>()             // programme title → artwork URL ("" = none)

    // ── views ───────────────────────────────────────────────────────────────
    private lateinit var catBox: LinearLayout
    private lateinit var list: RecyclerView
    private lateinit var status: TextView
    internal lateinit var backdrop: ImageView
    internal lateinit var poster: ImageView
    private lateinit var heroName: TextView
    private lateinit var heroNow: TextView
    private lateinit var heroBar: ProgressBar
    private lateinit var heroDesc: TextView
    private lateinit var heroNext: TextView
    /**
     * Header tab of this screen, handed to TopBarFocus.up on every key event.
     */
    private var hereTab: View? = null
    internal var heroCh: ChannelEntity? = null
    /**
     * Programme title whose artwork the hero shows, or null; together with heroCh it lets showHero
     * skip reloads and drop late replies.
     */
    internal var heroArtFor: String? = null
    /**
     * One debounce slot shared by category pills (300 ms) and channel rows (250 ms): any focus
     * change cancels what is waiting, so only the last stop fires.
     */
    private var pending: Runnable? = null

    private val bg = Color.parseColor("#08090C")
    private val surface = Color.parseColor("#121820")
    private val textMain = Color.parseColor("#F2F3F5")
    private val textSub = Color.parseColor("#A1AFBA")
    private val accent = 0xFF06C5E2.toInt()
    private val hm = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Takes the channel list before launching, so the guide load targets the rows on screen when
     * the tick ran; it reposts itself every 60 s until onStop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            val chans = channels
            lifecycleScope.launch { loadGuideFor(chans) }
            handler.postDelayed(this, 60_000L)
        }
    }

    /**
     * build must run first because status and the views it creates are lateinit; categories must
     * be loaded before selectCategory picks one. With no extra, the first non-favourites category
     * is used, or an empty id, which gives an empty list and a message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        build()
        status.text = "Loading ${intent.getStringExtra("category_name") ?: "channels"}…"
        lifecycleScope.launch {
            reloadAll(false)
            selectCategory(intent.getStringExtra("category_id") ?: cats.firstOrNull { it.id != "fav" }?.id.orEmpty(), true)
        }
    }

    /**
     * The size is sp times density in raw pixels, so the system font scale does not change it.
     */
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500, lines: Int = 1) =
        TextView(this).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * d)
            setTextColor(color)
            typeface = HomeFont.of(this@LiveTvActivity, weight)
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    /**
     * The corner radius is given in dp and converted with the density.
     */
    private fun shape(fill: Int, radius: Float) = GradientDrawable().apply { setColor(fill); cornerRadius = radius * d }

    /** Focused: light pill, selected: accent tint. */
    private fun pill(v: TextView) {
        // State lists take the first match, so a pill that is both focused and selected shows the
        // focused look.
        v.setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(0xFF081214.toInt(), accent, textMain)))
        v.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(0xFFF1F9FA.toInt(), 8f))
            addState(intArrayOf(android.R.attr.state_selected), shape(0x1F06C5E2, 8f))
            addState(intArrayOf(), shape(0, 8f))
        }
        v.isFocusable = true; v.isClickable = true
    }

    /**
     * Splits on single spaces, so two spaces in a row give an empty word to NiceNameFunction.
     */
    private fun niceName(n: String) = n.trim().split(" ").joinToString(" ", transform = NiceNameFunction)

    // ── layout ──────────────────────────────────────────────────────────────
    private fun build() {
        // A vertical root: the 52 dp header, then a body holding a 180 dp category column, the
        // channel list and the hero, which share the rest of the width 1.1 to 1.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bg); setPadding(dp(32), dp(12), dp(32), 0)
        }
        // The Live TV tab only moves focus to the first row, since this screen is already that
        // tab.
        val header = MainTabHeader(
            this, d,
            listOf(
                "Home" to { TabNav.close(this) },
                "Live TV" to { list.getChildAt(0)?.requestFocus(); Unit },
                "Sports" to { TabNav.go(this, Intent(this, SportsActivity::class.java), true) },
                "TV Guide" to { TabNav.go(this, Intent(this, TvGuideActivity::class.java), true) },
                "Cinema" to { CinemaActivity.open(this) },
                "Catch-up" to { TabNav.go(this, Intent(this, CatchupActivity::class.java), true) },
            ),
            "Live TV",
            { SearchOverlay.show(this) },
            { HelpSession.request(this) },
        )
        hereTab = header.activeTab
        root.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))

        val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0) }
        catBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, dp(8), dp(24)) }
        body.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(catBox) },
            LinearLayout.LayoutParams(dp(180), MATCH_PARENT))

        val middle = FrameLayout(this)
        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@LiveTvActivity)
            // listAdapter is declared further down but is set up when the activity is constructed,
            // before onCreate calls build.
            adapter = listAdapter
            // Without an item animator, full reloads and "tick" payload rebinds redraw rows in
            // place.
            itemAnimator = null
            setPadding(0, 0, 0, dp(24)); clipToPadding = false
        }
        middle.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // One centred text for both the loading and the empty-category messages.
        status = text("", 13f, textSub, 400, 3).apply { gravity = Gravity.CENTER; Loading.attach(this) }
        middle.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        body.addView(middle, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.1f).apply { marginStart = dp(8) })

        // Hero: artwork (or the channel logo) over the channel's now and next.
        val hero = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, 0, 0) }
        // Clipping to the outline keeps the artwork inside the rounded corners.
        val art = FrameLayout(this).apply { background = shape(surface, 10f); clipToOutline = true }
        // Starts transparent; showHero resets it to transparent before each new artwork load.
        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f }
        art.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        poster = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        art.addView(poster, FrameLayout.LayoutParams(dp(140), dp(90), Gravity.CENTER))
        hero.addView(art, LinearLayout.LayoutParams(MATCH_PARENT, dp(170)))
        heroName = text("", 20f, textMain, 600).apply { setPadding(0, dp(12), 0, 0) }
        heroNow = text("", 13.5f, textMain, 600, 2).apply { setPadding(0, dp(8), 0, 0) }
        // The range is 0..1000 to match the per-mille values from progress().
        heroBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        heroDesc = text("", 12f, 0xFFBEC4CC.toInt(), 400, 4).apply { setPadding(0, dp(6), 0, 0) }
        heroNext = text("", 12f, textSub, 500, 2).apply { setPadding(0, dp(8), 0, 0) }
        hero.addView(heroName); hero.addView(heroNow)
        hero.addView(heroBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(3)).apply { topMargin = dp(6) })
        hero.addView(heroDesc); hero.addView(heroNext)
        body.addView(hero, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        setContentView(setupGlobalRightDrawer(root, header.menu))
    }

    // ── data ────────────────────────────────────────────────────────────────
    /** Reads channels and categories; fetches them from the server first when [force] or none are stored. */
    internal suspend fun reloadAll(force: Boolean) {
        // Categories are synced before channels. Only a forced reload or an empty channel table
        // reaches the server.
        if (force || db.channelDao().countAll() == 0) {
            status.text = "Loading channels…"; status.visibility = View.VISIBLE
            val sync = SyncManager(this)
            sync.syncLiveCategories()
            sync.syncLiveChannelsAll()
        }
        // Union of parental-locked ids and categories disabled in preferences; channels with no
        // category are always kept.
        val hidden = ParentalLock.activeLockedIds(this) + prefs.disabledLiveCategoryIds.orEmpty()
        all = db.channelDao().getAll().filter { it.categoryId == null || it.categoryId !in hidden }
        favs = db.favoritesDao().getByType("LIVE_CHANNEL")
            .mapNotNull { f -> f.itemId.toIntOrNull()?.let { it to f.position } }.toMap()
        val counts = ChannelCategoryGrouping(all).eachCount()
        val favCount = all.count { it.streamId in favs }
        // Favourites is listed when it has channels or is the category on screen, so removing the
        // last favourite while viewing it keeps the pill. Other categories keep their position
        // order and are dropped when hidden or when none of their channels are visible.
        cats = listOfNotNull(Cat("fav", "Favourites", favCount).takeIf { favCount > 0 || current == "fav" }) +
            db.categoryDao().getByType("LIVE").sortedWith(CategoryPositionComparator())
                .filter { it.categoryId !in hidden && (counts[it.categoryId] ?: 0) > 0 }
                .map { Cat(it.categoryId, niceName(it.name), counts[it.categoryId] ?: 0) }
        // Pills are rebuilt on every reload; their selected state comes back only when
        // selectCategory runs afterwards.
        catBox.removeAllViews()
        for (c in cats) catBox.addView(text("${c.name}  ${c.count}", 13.5f, textMain, 600).apply {
            setPadding(dp(14), dp(10), dp(14), dp(10))
            pill(this)
            // The focus request is posted so it runs after the list has laid out the new rows.
            setOnClickListener { selectCategory(c.id, false); list.post { list.getChildAt(0)?.requestFocus() } }
            // Losing focus also cancels a waiting selection, so moving quickly through pills loads
            // only the one focus stops on.
            setOnFocusChangeListener { _, f ->
                pending?.let(handler::removeCallbacks)
                if (f && current != c.id) {
                    val r = Runnable { selectCategory(c.id, false) }
                    pending = r; handler.postDelayed(r, 300)
                }
            }
            // With no channel, the options offer only the reload.
            setOnLongClickListener { options(null); true }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(4) })
    }

    /**
     * The favourites order preference picks name order, number order with name breaking ties, or
     * the stored positions, where a missing position counts as 0.
     */
    private fun favourites(): List<ChannelEntity> {
        val chans = all.filter { it.streamId in favs }
        return when (prefs.favoritesOrder) {
            "name" -> chans.sortedWith(compareBy(ChannelNameSortKey))
            "number" -> chans.sortedWith(compareBy(ChannelNumberSortKey, ChannelNameSortKey))
            else -> chans.sortedBy { favs[it.streamId] ?: 0 }
        }
    }

    /** Shows category [id] (the first one when unknown); [focus] moves focus to its row. */
    internal fun selectCategory(id: String, focus: Boolean) {
        // A known id gives its index. An unknown id gives -1 when it is "fav" or there are no
        // categories, else 0. For example "fav" with no Favourites pill gives -1, no pill is
        // selected and current stays "fav".
        val i = cats.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: if (id == "fav" || cats.isEmpty()) -1 else 0
        val cat = cats.getOrNull(i)
        current = cat?.id ?: id
        channels = when {
            current == "fav" -> favourites()
            cat == null -> emptyList()
            else -> all.filter { it.categoryId == cat.id }.sortedWith(compareBy(ChannelNumberSortKey, ChannelNameSortKey))
        }
        // Clearing guide still shows rows at once, because nowOf falls back to seen.
        guide = emptyMap()
        listAdapter.notifyDataSetChanged()
        list.scrollToPosition(0)
        // Marks only pill i as selected; i = -1 clears every pill.
        for (k in 0 until catBox.childCount) catBox.getChildAt(k).isSelected = k == i
        status.text = when {
            channels.isNotEmpty() -> ""
            current == "fav" -> "No favourite channels yet."
            else -> "No channels here yet."
        }
        status.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
        // Focuses the chosen pill, or the first list row when no pill matches.
        if (focus) (catBox.getChildAt(i) ?: list.getChildAt(0))?.requestFocus()
        // The hero shows the first channel at once, without the focus delay.
        channels.firstOrNull()?.let(::showHero)
        val chans = channels
        lifecycleScope.launch { loadGuideFor(chans) }
    }

    /**
     * Null when the channel has no EPG id or no entry is loaded for it.
     */
    private fun nowOf(ch: ChannelEntity): Now? = ch.epgChannelId?.let { guide[it] ?: seen[it] }

    /**
     * For example "20:00 – 21:30" in the device's locale.
     */
    private fun span(e: EpgEntity) = hm.format(Date(e.startTimestamp)) + " – " + hm.format(Date(e.stopTimestamp))

    /**
     * Elapsed time as per-mille of the programme. Length is at least 1 ms to avoid dividing by
     * zero. For 20:00–21:00 viewed at 20:15: 15 min × 1000 / 60 min = 250. Before the start it
     * gives 0, after the end 1000.
     */
    private fun progress(e: EpgEntity?): Int {
        e ?: return 0
        val len = (e.stopTimestamp - e.startTimestamp).coerceAtLeast(1L)
        return ((System.currentTimeMillis() - e.startTimestamp) * 1000 / len).toInt().coerceIn(0, 1000)
    }

    // ── hero ────────────────────────────────────────────────────────────────
    internal fun showHero(ch: ChannelEntity) {
        val same = heroCh?.streamId == ch.streamId
        heroCh = ch
        val n = nowOf(ch)
        val num = ChannelNumberOrZero(ch)
        heroName.text = (if (num > 0) "$num  " else "") + ChannelName(ch)
        heroNow.text = n?.cur?.let { "Now  ${span(it)}  ·  ${it.title.orEmpty()}" } ?: "No programme information"
        heroBar.progress = progress(n?.cur)
        heroBar.visibility = if (n?.cur != null) View.VISIBLE else View.GONE
        heroDesc.text = n?.cur?.description.orEmpty()
        heroNext.text = n?.next?.let { "Next  ${hm.format(Date(it.startTimestamp))}  ·  ${it.title.orEmpty()}" }.orEmpty()
        val title = n?.cur?.title?.takeIf { it.isNotBlank() }
        // Same channel and same title: the images already shown stay.
        if (same && heroArtFor == title) return
        heroArtFor = title
        // Cancels any running animation and restores CENTER_CROP, since alignArtworkTop may have
        // switched the backdrop to MATRIX.
        backdrop.animate().cancel(); backdrop.alpha = 0f
        backdrop.scaleType = ImageView.ScaleType.CENTER_CROP
        poster.animate().cancel(); poster.alpha = 1f
        Coil.imageLoader(this).enqueue(ImageRequest.Builder(this)
            .data(ch.streamIcon?.takeIf { it.startsWith("http") }).target(poster).build())
        if (title == null) return
        lifecycleScope.launch {
            // A cached entry, blank included, skips the request.
            val url = arts[title] ?: runCatching {
                val r = ServerApi(this@LiveTvActivity).support("art", "titles" to title)
                // A limited reply keeps nothing, so the title is asked again later.
                if (r.optBoolean("limited")) null
                else r.optJSONObject("art")?.optJSONObject(title)?.optString("backdrop").orEmpty().also { arts[title] = it }
            }.getOrNull()
            // The request suspends, so the result is used only if the hero still shows this
            // channel and title.
            if (url.isNullOrBlank() || heroCh?.streamId != ch.streamId || heroArtFor != title) return@launch
            Coil.imageLoader(this@LiveTvActivity).enqueue(ImageRequest.Builder(this@LiveTvActivity)
                .data(url).target(backdrop).listener(HeroArtworkListener(this@LiveTvActivity, ch, title)).build())
        }
    }

    /** Artwork is mostly a poster-like still: keep its top (faces, titles) in view rather than its centre. */
    internal fun alignArtworkTop() {
        // Scales like CENTER_CROP but pins the top edge. View 400×170 with an 800×200 image: s =
        // max(0.5, 0.85) = 0.85, giving 680×170, shifted left by (400 − 680) / 2 = −140. A
        // 1000×1500 image: s = 0.4, giving 400×600, showing its top 170 px.
        val dr = backdrop.drawable ?: return
        val vw = backdrop.width.toFloat(); val vh = backdrop.height.toFloat()
        val dw = dr.intrinsicWidth.toFloat(); val dh = dr.intrinsicHeight.toFloat()
        if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
        val s = maxOf(vw / dw, vh / dh)
        backdrop.scaleType = ImageView.ScaleType.MATRIX
        backdrop.imageMatrix = Matrix().apply { setScale(s, s); postTranslate((vw - dw * s) / 2f, 0f) }
    }

    // ── options ─────────────────────────────────────────────────────────────
    private fun options(ch: ChannelEntity?) {
        // Nothing is shown when the category on screen has no pill.
        val cat = cats.firstOrNull { it.id == current } ?: return
        val at = ch?.let(channels::indexOf) ?: -1
        // Manual moves are allowed only in Favourites and only when the favourites follow their
        // stored order.
        val movable = current == "fav" && prefs.favoritesOrder != "name" && prefs.favoritesOrder != "number"
        // A null channel drops the play, favourite and move entries. Move up needs a row above (at
        // > 0), and move down needs a row below, which also rules out at = -1.
        val items = listOfNotNull<Pair<String, () -> Unit>>(
            ch?.let { c -> "Play ${ChannelName(c)}" to { ChannelLauncher.playInCategory(this, c, channels) } },
            ch?.let { c ->
                if (c.streamId in favs) "Remove from favourites" to { favourite(c, at) { removeFavorite(prefs.username, "LIVE_CHANNEL", "${c.streamId}") } }
                else "Add to favourites" to { favourite(c, at) { addFavorite(prefs.username, "LIVE_CHANNEL", "${c.streamId}") } }
            },
            ch?.takeIf { movable && at > 0 }?.let { c -> "Move up" to { move(c, at, -1) } },
            ch?.takeIf { movable && at in 0 until channels.size - 1 }?.let { c -> "Move down" to { move(c, at, 1) } },
            "Reload the channel list" to { lifecycleScope.launch { openCategoryAndReload(cat) }; Unit },
        )
        showChoiceDialog(ch?.let(ChannelName) ?: cat.name, items.map { it.first }, 0, OptionItemInvoker(items))
    }

    /** Runs [change] on the favourites, then shows the list again with focus at row [at]. */
    private fun favourite(ch: ChannelEntity, at: Int, change: suspend FavoritesRepository.() -> Unit) {
        // Errors from the change are swallowed; the list is reloaded either way. If the channel is
        // gone, focus goes to row at, clamped to the last row: at 5 with 5 rows left focuses row
        // 4. An empty list focuses the first pill.
        lifecycleScope.launch {
            runCatching { FavoritesRepository(db.favoritesDao()).change() }
            reloadAll(false)
            selectCategory(current.orEmpty(), false)
            val i = channels.indexOf(ch).takeIf { it >= 0 } ?: at.coerceAtMost(channels.size - 1)
            list.scrollToPosition(maxOf(i, 0))
            list.post { list.findViewHolderForAdapterPosition(i)?.itemView?.requestFocus() ?: catBox.getChildAt(0)?.requestFocus() }
        }
    }

    /** Moves [ch] one place in the favourites' own order. */
    private fun move(ch: ChannelEntity, at: Int, dir: Int) {
        // Reorders the shown ids and saves the whole list. For [A, B, C] with at = 2 and dir = -1,
        // C is removed and put at 1, giving [A, C, B], and focus goes to row 1.
        val ids = channels.map { "${it.streamId}" }.toMutableList()
        ids.add(at + dir, ids.removeAt(at))
        favourite(ch, at + dir) { saveOrder(prefs.username, "LIVE_CHANNEL", ids) }
    }

    // ── the channel list ────────────────────────────────────────────────────
    private class Holder(
        v: View, val num: TextView, val logo: ImageView, val name: TextView,
        val now: TextView, val bar: ProgressBar, val next: TextView,
    ) : RecyclerView.ViewHolder(v)

    /**
     * Reads channels on each call, so channels must not change without a notify.
     */
    private inner class ChannelAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Rows are built in code; a focused row gets a translucent fill and a white 2 dp
            // stroke.
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(8), dp(12), dp(8))
                isFocusable = true; isClickable = true
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), shape(0x33FFFFFF, 8f).apply { setStroke(dp(2), Color.WHITE) })
                    addState(intArrayOf(), shape(surface, 8f))
                }
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
            }
            val num = text("", 12f, textSub, 500).apply { gravity = Gravity.END }
            row.addView(num, LinearLayout.LayoutParams(dp(34), WRAP_CONTENT).apply { marginEnd = dp(10) })
            val logo = ImageView(parent.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            row.addView(logo, LinearLayout.LayoutParams(dp(48), dp(32)).apply { marginEnd = dp(12) })
            val col = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
            val name = text("", 13.5f, textMain, 600)
            val now = text("", 11.5f, 0xFFBEC4CC.toInt(), 400).apply { setPadding(0, dp(3), 0, 0) }
            val bar = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
            val next = text("", 10.5f, textSub, 400).apply { setPadding(0, dp(3), 0, 0) }
            col.addView(name); col.addView(now)
            col.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dp(2)).apply { topMargin = dp(4) })
            col.addView(next)
            row.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            return Holder(row, num, logo, name, now, bar, next)
        }

        /**
         * Listeners are set again on each bind, so they always act on the channel now in this row.
         */
        override fun onBindViewHolder(h: Holder, position: Int) {
            val ch = channels[position]
            val num = ChannelNumberOrZero(ch)
            h.num.text = if (num > 0) num.toString() else ""
            h.name.text = ChannelName(ch)
            Coil.imageLoader(h.logo.context).enqueue(ImageRequest.Builder(h.logo.context)
                .data(ch.streamIcon?.takeIf { it.startsWith("http") }).target(h.logo).build())
            bindNow(h, ch)
            h.itemView.setOnClickListener { ChannelLauncher.playInCategory(this@LiveTvActivity, ch, channels) }
            h.itemView.setOnLongClickListener { options(ch); true }
            h.itemView.setOnFocusChangeListener { _, f ->
                pending?.let(handler::removeCallbacks)
                // Waits 250 ms so that scrolling through rows does not reload the hero for every
                // row passed.
                if (f) { val r = Runnable { showHero(ch) }; pending = r; handler.postDelayed(r, 250) }
            }
        }

        /** "tick" refreshes only now/next. */
        override fun onBindViewHolder(h: Holder, position: Int, payloads: MutableList<Any>) {
            // Any other payload, or none, does a full rebind.
            if (payloads.contains("tick")) bindNow(h, channels[position]) else onBindViewHolder(h, position)
        }

        private fun bindNow(h: Holder, ch: ChannelEntity) {
            val n = nowOf(ch)
            h.now.text = n?.cur?.let { "${hm.format(Date(it.startTimestamp))}  ${it.title.orEmpty()}" } ?: "No programme information"
            h.bar.progress = progress(n?.cur)
            // INVISIBLE keeps the bar's space so row heights stay even, while an absent next line
            // collapses with GONE.
            h.bar.visibility = if (n?.cur != null) View.VISIBLE else View.INVISIBLE
            h.next.text = n?.next?.let { "Next  ${hm.format(Date(it.startTimestamp))}  ${it.title.orEmpty()}" }.orEmpty()
            h.next.visibility = if (n?.next != null) View.VISIBLE else View.GONE
        }
    }

    internal val listAdapter: RecyclerView.Adapter<*> = ChannelAdapter()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // TopBarFocus may take the key first; only keys it declines go through normal dispatch.
        if (TopBarFocus.up(this, hereTab, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * The first tick comes 60 s after start, since selectCategory has just loaded the guide.
     */
    override fun onStart() { super.onStart(); handler.postDelayed(tick, 60_000L) }
    override fun onStop() { handler.removeCallbacks(tick); super.onStop() }
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
