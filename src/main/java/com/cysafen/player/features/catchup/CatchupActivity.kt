/*
 * Builds the catch-up screen in code and fills it from the local channel database and from
 * programme guides that are fetched from the server and cached in a JSON file. onCreate builds the
 * views and then calls load. load picks the archive channels whose category is neither
 * parental-locked nor disabled. It shows any cached guides at once and fetches again when there is
 * no cache or the cache is older than FRESH_MS. render turns the guides into programmes that have
 * already aired inside each channel's archive window. It groups the channels by category and
 * rebuilds the category column. Focusing or clicking a category fills the right column through
 * fillGroup and addRow. Focusing a card updates the hero after a short delay. Art lookups are
 * batched on a main-thread handler. A click on a card hands that channel's following programmes to
 * CatchupPlayerActivity.
 */
package com.cysafen.player.features.catchup

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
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
import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.parental.ParentalLock
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.remote.HelpSession
import com.cysafen.player.core.ui.ClipSelf
import com.cysafen.player.core.ui.Loading
import com.cysafen.player.core.ui.MainTabHeader
import com.cysafen.player.core.ui.RowScroll
import com.cysafen.player.core.ui.TabNav
import com.cysafen.player.core.ui.TopBarFocus
import com.cysafen.player.features.cinema.CinemaActivity
import com.cysafen.player.features.dashboard.home.HomeFont
import com.cysafen.player.features.guide.TvGuideActivity
import com.cysafen.player.features.livetv.LiveTvActivity
import com.cysafen.player.features.search.SearchOverlay
import com.cysafen.player.features.sports.SportsActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catch-up: the categories of the archive channels on the left, and on the right the
 * selected category's channels with the programmes that can be watched again.
 * A programme plays from the archive in [CatchupPlayerActivity].
 */
class CatchupActivity : BaseActivity() {

    override val fadesAsTab = true

    /** One past programme of an archive channel. */
    class Show(val ch: ChannelEntity, val p: ServerApi.Programme)

    /**
     * Screen density, read on first use. dp() multiplies by it and truncates toward zero, so
     * dp(10) at a density of 2.0 gives 20 px.
     */
    private val d: Float by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * d).toInt()

    /**
     * Main-thread handler shared by the art batching, the delayed category fill and the delayed
     * hero update. onDestroy clears every callback on it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { PreferenceManager(this) }
    private val api by lazy { ServerApi(this) }
    private val db by lazy { DatabaseProvider.get(this) }

    // ── art: titles are looked up in batches (flushArt) ───────────────────────
    internal val artDone = HashMap<String, JSONObject?>()
    /**
     * Callbacks waiting for each title. The first callback for a title is what queues that title;
     * later callbacks only join the list and ride on the same lookup.
     */
    internal val artWait = HashMap<String, MutableList<(JSONObject) -> Unit>>()
    /**
     * While this is true, artFlush returns without work and art() does not post it, so only one
     * batch is looked up at a time.
     */
    internal var artFlushing = false
    /**
     * Titles not yet sent. A LinkedHashSet keeps them in the order they were asked for and holds
     * each title once.
     */
    internal val artQueue = LinkedHashSet<String>()
    internal val artFlush: Runnable = Runnable {
        if (artFlushing || artQueue.isEmpty()) return@Runnable
        // At most 20 titles go in one lookup. With 45 queued titles, this takes the first 20 and
        // leaves 25 in the queue.
        val batch = artQueue.take(20)
        // The taken titles leave the queue before the lookup starts, so a later flush cannot send
        // them a second time.
        artQueue.removeAll(batch.toSet())
        // The flag is set on the main thread before the launch, so this runnable returns early
        // until the flag is cleared.
        artFlushing = true
        lifecycleScope.launch { flushArt(batch, this@CatchupActivity) }
    }

    /** Calls [cb] with the title's art once known; a title known to have none never calls it. */
    private fun art(title: String, cb: (JSONObject) -> Unit) {
        // A cached null means the title is known to have no art. The callback is dropped and the
        // title is not queued again.
        if (artDone.containsKey(title)) { artDone[title]?.let(cb); return }
        val waiting = artWait.getOrPut(title) { mutableListOf() }
        waiting.add(cb)
        // Only the first waiter queues the title, so asking twice for the same title never sends
        // it twice.
        if (waiting.size == 1) {
            artQueue.add(title)
            // Each new title pushes the flush 50 ms later, so titles asked for while one screen of
            // cards is built go out together.
            if (!artFlushing) { handler.removeCallbacks(artFlush); handler.postDelayed(artFlush, 50) }
        }
    }

    // ── data ────────────────────────────────────────────────────────────────
    private var flagged: List<ChannelEntity> = emptyList()
    /**
     * LIVE categories that are not hidden, in display order. render uses this list to name the
     * groups and to order them.
     */
    private var catList: List<CategoryEntity> = emptyList()
    /**
     * Full guides keyed by stream id, from the cache or from a fetch. render filters them into
     * shows.
     */
    private var guides: Map<Int, List<ServerApi.Programme>> = emptyMap()
    /**
     * Aired programmes keyed by stream id. Each render rebuilds it, and it holds only channels
     * that have at least one programme.
     */
    private var shows: Map<Int, List<Show>> = emptyMap()
    /**
     * Name of the last focused category. A re-render uses it to reopen the same group.
     */
    private var groupName: String? = null

    // ── views ───────────────────────────────────────────────────────────────
    internal lateinit var backdrop: ImageView
    internal lateinit var heroArtLogo: ImageView
    internal lateinit var heroTitle: TextView
    /**
     * The show the hero is displaying. It is compared by identity, so an art callback that arrives
     * for an earlier show is ignored.
     */
    internal var heroShow: Show? = null
    private lateinit var heroSub: TextView
    private lateinit var heroDesc: TextView
    private lateinit var catBox: LinearLayout
    private lateinit var groupBox: LinearLayout
    private lateinit var status: TextView
    /**
     * The header's active tab. render does not count focus on it as focus in the content, and
     * dispatchKeyEvent passes it to TopBarFocus.
     */
    private var hereTab: View? = null
    /**
     * Delayed fill for the category row focused last. Each focus change cancels it and may replace
     * it.
     */
    private var pending: Runnable? = null

    private val bg = Color.parseColor("#08090C")
    private val surface = Color.parseColor("#121820")
    private val line = Color.parseColor("#1FFFFFFF")
    private val textMain = Color.parseColor("#F2F3F5")
    private val textSub = Color.parseColor("#A1AFBA")
    private val accent = 0xFF06C5E2.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        build()
        load()
    }

    /**
     * Sizes are multiplied by density only, in pixels, so the system font scale is not applied.
     * For example, 12f at density 2 gives 24 px.
     */
    private fun text(s: String, sp: Float, color: Int = textMain, weight: Int = 500, lines: Int = 1) =
        TextView(this).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * d)
            setTextColor(color)
            typeface = HomeFont.of(this@CatchupActivity, weight)
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

    /**
     * The radius is given in dp. A 1 dp stroke is added only when stroke is non-zero, so a stroke
     * value of 0 means no border at all.
     */
    private fun shape(fill: Int, radius: Float, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius * d
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /**
     * On focus, the view gets a white 2 dp ring and scales up by 6%, in place of the platform
     * highlight. onFocus is called each time focus arrives.
     */
    private fun View.focusable(onFocus: () -> Unit) {
        isFocusable = true; isClickable = true
        // defaultFocusHighlightEnabled exists only from API 26 on.
        if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
        val ring = GradientDrawable().apply { cornerRadius = 9f * d; setStroke(dp(2), Color.WHITE) }
        setOnFocusChangeListener { v, f ->
            v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(150).start()
            v.foreground = if (f) ring else null
            if (f) onFocus()
        }
    }

    /**
     * The name is split on single spaces, so a run of spaces yields empty words that are passed to
     * NiceName as they are.
     */
    private fun niceName(n: String) = n.trim().split(" ").joinToString(" ", transform = NiceName)

    // ── layout ──────────────────────────────────────────────────────────────
    private fun build() {
        val root = FrameLayout(this).apply { setBackgroundColor(bg) }
        // The hero area is half the screen height. The backdrop and both fades are sized from it.
        val heroH = (resources.displayMetrics.heightPixels * 0.5f).toInt()
        // The backdrop starts fully transparent, and showHero sets it back to transparent for each
        // new show.
        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f }
        // The backdrop covers the right 62% of the width. The left-to-right fade added next spans
        // 70%, so it overlaps the image's left edge.
        root.addView(backdrop, FrameLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.62f).toInt(), heroH, Gravity.END))
        root.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(bg, 0xB308090C.toInt(), 0x0008090C))
        }, FrameLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.7f).toInt(), heroH))
        // A top-to-bottom fade over the lower half of the hero blends the backdrop into the body
        // below it.
        root.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x0008090C, bg))
        }, FrameLayout.LayoutParams(MATCH_PARENT, heroH / 2).apply { topMargin = heroH / 2 })

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(32), dp(12), dp(32), 0)
        }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Each tab opens its own screen. Catch-up, the screen shown here, is given NoOpAction.
        val header = MainTabHeader(
            this, d,
            listOf(
                "Home" to { TabNav.close(this) },
                "Live TV" to { TabNav.go(this, Intent(this, LiveTvActivity::class.java), true) },
                "Sports" to { TabNav.go(this, Intent(this, SportsActivity::class.java), true) },
                "TV Guide" to { TabNav.go(this, Intent(this, TvGuideActivity::class.java), true) },
                "Cinema" to { CinemaActivity.open(this) },
                "Catch-up" to NoOpAction,
            ),
            "Catch-up",
            { SearchOverlay.show(this) },
            { HelpSession.request(this) },
        )
        hereTab = header.activeTab
        content.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))

        // Hero: the focused programme.
        val hero = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        heroTitle = text("Catch-up", 24f, textMain, 500, 1)
        heroArtLogo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_START; adjustViewBounds = true; visibility = View.GONE
        }
        heroSub = text("Watch again what was on your channels", 12f, 0xFF9DE3EE.toInt(), 600).apply { setPadding(0, dp(8), 0, 0) }
        heroDesc = text("", 12.5f, 0xFFBEC4CC.toInt(), 400, 2).apply { setPadding(0, dp(6), 0, 0) }
        hero.addView(heroTitle, LinearLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.55f).toInt(), WRAP_CONTENT))
        hero.addView(heroArtLogo, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)))
        hero.addView(heroSub)
        hero.addView(heroDesc, LinearLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.5f).toInt(), WRAP_CONTENT))
        // The hero has a fixed height of 112 dp, so the body below it keeps its place as titles
        // and descriptions change length.
        content.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, dp(112)).apply { topMargin = dp(8) })

        // Body: categories | channel rows.
        val body = FrameLayout(this)
        val columns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        catBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(4), dp(8), dp(24)) }
        columns.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(catBox) },
            LinearLayout.LayoutParams(dp(190), MATCH_PARENT))
        // Child clipping is turned off so that cards scaled up by 6% on focus are not cut at the
        // edges of the rows.
        groupBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            setPadding(dp(8), 0, 0, dp(24))
        }
        columns.addView(ClipSelf.on(ScrollView(this).apply {
            isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false; addView(groupBox)
        }), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        body.addView(columns, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The status text is centred over both columns. render shows it only while there are no
        // groups.
        status = text("Loading catch-up…", 13f, textSub, 400, 3).apply { gravity = Gravity.CENTER; Loading.attach(this) }
        body.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        content.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        setContentView(setupGlobalRightDrawer(root, header.menu))
    }

    // ── loading ─────────────────────────────────────────────────────────────
    private fun load() = lifecycleScope.launch {
        // Channels in parental-locked categories or user-disabled categories are left out of both
        // the channel list and the category list.
        val hidden = ParentalLock.activeLockedIds(this@CatchupActivity) + prefs.disabledLiveCategoryIds.orEmpty()
        // Only channels whose tvArchive is 1 take part in catch-up.
        flagged = db.channelDao().getAll().filter { it.tvArchive == 1 && it.categoryId !in hidden }
        catList = db.categoryDao().getByType("LIVE").filter { it.categoryId !in hidden }
            .sortedWith(CategoryPositionComparator())
        // With no archive channels, nothing is read or fetched and the message stays.
        if (flagged.isEmpty()) { status.text = "No channels with catch-up on your plan."; return@launch }
        val cached = readCached(this@CatchupActivity)
        // Cached guides are rendered at once, even when they are old enough to be fetched again.
        if (cached != null) { guides = cached.second; render() }
        // A fetch happens only when there is no cache for this account or the cache is more than
        // 30 minutes old.
        if (cached == null || System.currentTimeMillis() - cached.first > FRESH_MS) {
            loadFlagged(this@CatchupActivity, flagged)
            // This is checked after loadFlagged returns. If no programme qualified, the loading
            // text is replaced by this message.
            if (shows.isEmpty()) status.text = "No programmes to watch again yet."
        }
    }

    /** Fetches the full guides of [chs] (four at a time), keeps them on disk and shows them. */
    internal suspend fun fetch(chs: List<ChannelEntity>) {
        // At most four guide requests are in flight at the same time.
        val gate = Semaphore(4)
        // coroutineScope waits for every request to finish. A channel whose guide came back null
        // is dropped just below.
        val got = coroutineScope { chs.map { ch -> async { fetchGuideGated(gate, ch, api) } }.awaitAll() }
        val fresh = got.mapNotNull { (id, list) -> list?.let { id to it } }.toMap()
        // When nothing came back, both the cache and the screen stay as they are.
        if (fresh.isEmpty()) return
        // Fetched guides replace the old guide of their channel. Channels that were not fetched
        // keep their earlier guide.
        guides = guides + fresh
        writeCacheResult(this, guides)
        render()
    }

    private val cacheFile: File get() = File(cacheDir, "catchup_guides.json")
    /**
     * Cache owner key: the server without a trailing slash, a bar, then the user name. A cache
     * written for another account is ignored.
     */
    private fun who() = "${prefs.server.trimEnd('/')}|${prefs.username}"

    /** The guides kept on disk for this server and user, with the time they were written. */
    internal suspend fun readCache(): Pair<Long, Map<Int, List<ServerApi.Programme>>>? = withContext(Dispatchers.IO) {
        runCatching {
            val o = JSONObject(cacheFile.readText())
            if (o.optString("who") != who()) return@runCatching null
            val g = o.getJSONObject("guides")
            // JSON keys are stream ids written as strings, so they are turned back into Ints here.
            o.getLong("at") to g.keys().asSequence().associate { k ->
                k.toInt() to ServerApi.objects(g.optJSONArray(k)).map {
                    ServerApi.Programme(it.optString("t"), it.optString("d"), it.optLong("s"), it.optLong("e"))
                }
            }
        }.getOrNull()
    }

    /**
     * Writes the short keys t, d, s and e, the same keys readCache reads. Failures come back as a
     * Result instead of being thrown.
     */
    internal suspend fun writeCache(data: Map<Int, List<ServerApi.Programme>>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val g = JSONObject()
            for ((id, list) in data) g.put(id.toString(), JSONArray(list.map {
                JSONObject().put("t", it.title).put("d", it.description).put("s", it.start).put("e", it.end)
            }))
            // "at" is the write time. readCache returns it as the first value of the pair.
            cacheFile.writeText(JSONObject().put("who", who()).put("at", System.currentTimeMillis()).put("guides", g).toString())
        }
    }

    // ── categories and groups ───────────────────────────────────────────────
    private fun render() {
        val now = System.currentTimeMillis()
        shows = flagged.associate { ch ->
            val days = ch.tvArchiveDuration.takeIf { it > 0 } ?: 7
            // A programme counts only if it has ended and started within the window. With a 3-day
            // window at noon on day 10, a show from noon to 13:00 on day 7 counts, but one
            // starting at 11:59 on day 7 does not.
            ch.streamId to guides[ch.streamId].orEmpty()
                .filter { it.end <= now && it.start >= now - days * DAY }.map { Show(ch, it) }
        }.filterValues { it.isNotEmpty() }
        // Channels with programmes, sorted by name and keyed by category id. The order within each
        // group comes from this sort.
        val byCat = flagged.filter { it.streamId in shows }.sortedWith(ChannelNameComparator()).groupBy { it.categoryId }
        val known = catList.map { it.categoryId }.toSet()
        // Groups follow catList order. Channels whose category is missing from catList go into a
        // single "More" group at the end, and only if there are any.
        val groups = catList.filter { it.categoryId in byCat }.map { niceName(it.name) to byCat.getValue(it.categoryId) } +
            listOfNotNull(byCat.filterKeys { it !in known }.values.flatten().takeIf { it.isNotEmpty() }?.let { "More" to it })
        // Records whether focus was on a visible view other than the header tab, so focus can be
        // put back on a category after the rebuild.
        val hadFocus = currentFocus?.let { it !== hereTab && it.isShown } == true
        // Both columns are rebuilt from scratch. The old listeners keep the old IntRef, while the
        // new rows share a fresh one.
        catBox.removeAllViews(); groupBox.removeAllViews()
        status.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        if (groups.isEmpty()) return

        // -1 means no group is on show yet, so the first fill of this render always adds rows.
        val shown = Ref.IntRef().apply { element = -1 }
        val catViews = ArrayList<TextView>()
        // The label is the group name, two spaces and its channel count, for example "News  4".
        for ((name, chs) in groups) catViews += text("$name  ${chs.size}", 13.5f, textMain, 600).apply {
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Text colour follows the row's state: focused first, then selected, then the default.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(0xFF081214.toInt(), accent, textMain)))
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), shape(0xFFF1F9FA.toInt(), 8f))
                addState(intArrayOf(android.R.attr.state_selected), shape(0x1F06C5E2, 8f))
                addState(intArrayOf(), shape(0, 8f))
            }
            isFocusable = true; isClickable = true
        }
        catViews.forEachIndexed { i, v ->
            v.setOnClickListener(CatchupRowClickListener(i, groupBox, shown, catViews, this, groups))
            // Resting on a category for a moment shows it; a click shows it at once.
            v.setOnFocusChangeListener { _, f ->
                pending?.let(handler::removeCallbacks)
                if (f) {
                    // The name is stored at once, so a re-render within the 300 ms delay still
                    // reopens this group.
                    groupName = groups[i].first
                    val r = Runnable { CatchupBuildListFill(i, shown, catViews, groupBox, this, groups)() }
                    // After a 300 ms delay, moving quickly through several categories fills only
                    // the one where focus stops.
                    pending = r; handler.postDelayed(r, 300)
                }
            }
            catBox.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(4) })
        }
        // Reopens the last named group. If it has vanished, indexOfFirst gives -1, which becomes
        // 0, the first group.
        val start = groups.indexOfFirst { it.first == groupName }.coerceAtLeast(0)
        val first = CatchupBuildListFill(start, shown, catViews, groupBox, this, groups)
        // The first fill is posted rather than run at once, so it happens after this rebuild
        // finishes.
        handler.post { first() }
        // Focus moves to the category only if it was in the content before or is nowhere, so focus
        // on the header stays where it is.
        if (hadFocus || currentFocus == null) catViews[start].requestFocus()
    }

    /** The rows of one category: what just aired on its channels, then each channel. */
    internal fun fillGroup(right: LinearLayout, group: Pair<String, List<ChannelEntity>>) {
        val byEnd = ShowEndDescendingComparator()
        // "Just aired" is added only for categories with more than one channel. With a single
        // channel it would repeat that channel's own row.
        if (group.second.size > 1)
            // The newest ending programme comes first, and each row holds at most ROW_MAX (16)
            // cards.
            addRow(right, "Just aired", group.second.flatMap { shows[it.streamId].orEmpty() }.sortedWith(byEnd).take(ROW_MAX))
        for (ch in group.second)
            addRow(right, ch.name.orEmpty(), shows[ch.streamId].orEmpty().sortedWith(byEnd).take(ROW_MAX))
    }

    private fun addRow(right: LinearLayout, title: String, list: List<Show>) {
        // An empty list adds neither a title nor a strip.
        if (list.isEmpty()) return
        right.addView(text(title, 16f, textMain, 500).apply { setPadding(dp(6), dp(10), 0, dp(8)) })
        val strip = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
            setPadding(dp(6), dp(6), dp(40), dp(10))
        }
        for (s in list) strip.addView(card(s), LinearLayout.LayoutParams(dp(196), dp(110)).apply { marginEnd = dp(12) })
        right.addView(RowScroll(this).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false; addView(strip)
        })
    }

    /**
     * Formats in the device's locale and time zone, for example "Tue 4 Mar  20:00".
     */
    private val day = SimpleDateFormat("EEE d MMM  HH:mm", Locale.getDefault())

    /**
     * The length is in whole minutes, rounded down and at least 1. A programme from 20:00 to 20:45
     * gives "45 min", and one of 30 s gives "1 min".
     */
    private fun whenOf(p: ServerApi.Programme) = day.format(Date(p.start)) + "  ·  " + ((p.end - p.start) / 60_000).coerceAtLeast(1) + " min"

    /** Card: channel logo · backdrop · shade · badge · labels. */
    private fun card(s: Show): FrameLayout {
        val f = FrameLayout(this).apply {
            // clipToOutline with the background outline rounds the corners of the picture drawn
            // inside the card.
            background = shape(surface, 9f, line); clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        val logo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The channel logo sits just above the centre as the card's face until a picture covers
        // it.
        f.addView(logo, FrameLayout.LayoutParams(dp(72), dp(44), Gravity.CENTER).apply { bottomMargin = dp(18) })
        // The picture starts transparent over the logo. CatchupCardBackdrop receives the picture,
        // the logo and the badge once art for the title is known.
        val pic = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f }
        f.addView(pic, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        f.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0x33000000, 0xF0000000.toInt()))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val badge = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_START; visibility = View.GONE }
        f.addView(badge, FrameLayout.LayoutParams(dp(40), dp(22), Gravity.TOP or Gravity.START).apply { setMargins(dp(8), dp(8), 0, 0) })
        f.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(9), 0, dp(9), dp(8))
            addView(text(s.p.title, 12f, textMain, 700, 2))
            addView(text(day.format(Date(s.p.start)), 10f, 0xFFBEC4CC.toInt(), 400).apply { setPadding(0, dp(3), 0, 0) })
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Only icons whose address starts with "http" are loaded. The same icon goes to both the
        // centred logo and the corner badge.
        s.ch.streamIcon?.takeIf { it.startsWith("http") }?.let { icon ->
            Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(icon).target(logo).build())
            Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(icon).target(badge).build())
        }
        // For a title known to have no art this callback never runs, so the card keeps its logo.
        art(s.p.title, CatchupCardBackdrop(pic, logo, badge))
        f.focusable { scheduleHero(s) }
        f.setOnClickListener { play(s) }
        return f
    }

    // ── hero ────────────────────────────────────────────────────────────────
    private var heroRun: Runnable? = null

    /**
     * Each newly focused card cancels the pending hero update, so the hero changes only once focus
     * rests on one card for 350 ms.
     */
    private fun scheduleHero(s: Show) {
        heroRun?.let(handler::removeCallbacks)
        val r = Runnable { showHero(s) }
        heroRun = r; handler.postDelayed(r, 350)
    }

    private fun showHero(s: Show) {
        // Identity check: refocusing the show already in the hero does not reload its art.
        if (heroShow === s) return
        heroShow = s
        heroTitle.text = s.p.title; heroTitle.visibility = View.VISIBLE
        heroArtLogo.visibility = View.GONE
        heroSub.text = listOfNotNull(s.ch.name, whenOf(s.p)).joinToString("  ·  ")
        heroDesc.text = s.p.description
        // The previous backdrop is hidden at once, so it never appears under the new title.
        backdrop.animate().cancel(); backdrop.alpha = 0f
        art(s.p.title) { a ->
            if (heroShow !== s) return@art
            a.optString("backdrop").takeIf { it.startsWith("http") }?.let {
                Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(it).target(backdrop)
                    .listener(HeroBackdropListener(this, s)).build())
            }
            a.optString("logo").takeIf { it.startsWith("http") }?.let {
                Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(it).target(heroArtLogo)
                    .listener(HeroLogoListener(this, s)).build())
            }
        }
    }

    // ── play ────────────────────────────────────────────────────────────────
    /** Plays [s] and then the programmes that followed it on that channel. */
    private fun play(s: Show) {
        // Takes the channel's programmes by start time, from the clicked one on, at most 10.
        // Clicking the 3rd of 15 queues the 3rd to the 12th.
        val list = shows[s.ch.streamId].orEmpty().sortedWith(ShowStartComparator()).dropWhile { it !== s }.take(10)
        // Each item carries its own archive address, built from the saved server and account.
        val items = JSONArray(list.map {
            JSONObject().put("title", it.p.title).put("desc", it.p.description)
                .put("start", it.p.start).put("end", it.p.end).put("url", archiveUrl(prefs, it.ch.streamId, it.p.start, it.p.end))
        })
        startActivity(Intent(this, CatchupPlayerActivity::class.java)
            .putExtra("stream", s.ch.streamId).putExtra("channel", s.ch.name.orEmpty())
            .putExtra("logo", s.ch.streamIcon.orEmpty()).putExtra("shows", items.toString()))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // TopBarFocus gets the key first and may consume it.
        if (TopBarFocus.up(this, hereTab, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Removes pending art flushes, category fills and hero updates, so none of them runs on views
     * after the activity is destroyed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    companion object {
        /** Guides younger than this are not fetched again. */
        private const val FRESH_MS = 30 * 60_000L
        /**
         * One day in milliseconds, used for the archive window in render.
         */
        private const val DAY = 24 * 3_600_000L
        private const val ROW_MAX = 16

        /** The archive address of a programme: `{server}/timeshift/{user}/{pass}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts`, its start in UTC. */
        fun archiveUrl(prefs: PreferenceManager, streamId: Int, start: Long, end: Long): String {
            // The length is rounded up to whole minutes and is at least 1. For example, 45 min 10
            // s gives 46.
            val minutes = ((end - start + 59_999L) / 60_000L).coerceAtLeast(1L)
            // The start is formatted in UTC with a US locale. A programme starting at 20:00 local
            // time in UTC+1 gives the time part 19-00.
            val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(start))
            return "${prefs.server.trimEnd('/')}/timeshift/${prefs.username}/${prefs.password}/$minutes/$at/$streamId.ts"
        }
    }
}
