/*
 * Robolectric tests that drive SyncManager, the two background workers and the favourites and
 * category-settings repositories against the Stub server, then check what lands in the Room
 * database and what the server logs or stores. Every test instance starts from loggedIn, which
 * points the app at Stub.url, saves a login and empties the database, so each test begins from
 * empty tables. Syncs run in runBlocking, and the main looper is idled before the database is
 * read. Request counts come from the log file the Stub server writes.
 */
package com.cysafen.player.sync

import android.content.Context
import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.cysafen.player.Stub
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.AppDatabase
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.database.repository.FavoritesRepository
import com.cysafen.player.core.install.Install
import com.cysafen.player.core.preferences.PreferenceManager
import com.cysafen.player.core.sync.AutoCleanWorker
import com.cysafen.player.core.sync.AutoRefreshWorker
import com.cysafen.player.core.sync.SyncManager
import com.cysafen.player.core.sync.SyncResult
import com.cysafen.player.features.live.repository.CategorySettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** The syncs of SyncManager against the provider stand-in (demo/demo123). */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * JUnit builds a fresh instance for each test, so this initializer logs in with demo/demo123
     * and clears every table before each test runs.
     */
    private val ctx: Context = loggedIn()
    private val db = DatabaseProvider.get(ctx)
    private val sync = SyncManager(ctx)

    @Test
    fun catalogueSyncFillsCategoriesAndChannelsWithProgress() = runBlocking {
        val seen = ArrayList<Int>()
        assertEquals(SyncResult.Success, sync.syncLiveCategories())
        assertEquals(SyncResult.Success, sync.syncLiveChannelsAll { seen += it })
        // Runs anything still queued on the main looper so that the assertions below see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("News", "Sports", "Kids & Family", "XXX Adult"), db.categoryDao().getByType("LIVE").map { it.name })
        val channels = db.channelDao().getAll()
        assertEquals(8, channels.size)
        val news = channels.first { it.streamId == 101 }
        // Checks num, categoryId, epgChannelId, tvArchive and tvArchiveDuration of stream 101 in
        // one comparison.
        assertEquals(listOf(1, "1", "worldnews.uk", 1, 3), listOf(news.num, news.categoryId, news.epgChannelId, news.tvArchive, news.tvArchiveDuration))
        // Progress never goes backwards: the list equals its own sorted copy.
        assertEquals(seen.sorted(), seen)
        assertEquals(100, seen.last())
    }

    @Test
    fun fullGuideKeepsPastProgrammesOnlyForArchiveChannels() = runBlocking {
        sync.syncLiveChannelsAll()
        val saving = ArrayList<Int>()
        assertEquals(SyncResult.Success, sync.syncFullEpg(onSaving = { saving += it }))
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        val ids = db.channelDao().getAll().mapNotNull { it.epgChannelId }
        val rows = db.epgDao().getByEpgChannelIdsChunked(ids, 0, Long.MAX_VALUE)
        val pastOn = rows.filter { it.stopTimestamp < now }.map { it.epgChannelId }.toSet()
        // Only these three channels keep programmes that have already ended. Past rows on every
        // other channel were dropped by the full guide sync.
        assertEquals(setOf("worldnews.uk", "sportone.uk", "kidsfun.uk"), pastOn)
        // Archive depth: World News keeps 3 days (times in ms).
        assertTrue(rows.filter { it.epgChannelId == "worldnews.uk" }.minOf { it.startTimestamp } < now - 2 * 86_400_000L)
        // Every channel with an EPG id has a programme running now.
        assertEquals(ids.toSet(), db.epgDao().getNowByEpgChannelIdsChunked(ids, now).map { it.epgChannelId }.toSet())
        assertEquals(100, saving.last())
        // The bulk insert dropped and rebuilt exactly the table's own indexes.
        val idx = db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'epg'")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // Compares only the index names, the first element of each pair in EPG_INDEXES.
        assertEquals(AppDatabase.EPG_INDEXES.map { it.first }.sorted(), idx.sorted())
    }

    @Test
    fun xmlTvTimesHonourTheirOffsetAndUnreadableProgrammesAreSkipped() {
        val xml = "<tv><programme start=\"20260101133000 +0130\" stop=\"20260101073000 -0500\" channel=\"a\">" +
            "<title>T &amp; U</title></programme><programme start=\"soon\" stop=\"20260101130000\" channel=\"a\"/>" +
            "<programme start=\"20260101120000\" stop=\"20260101130000\"/></tv>"
        val got = ArrayList<List<Any?>>()
        SyncManager.parseXmlTv(xml.byteInputStream()) { id, title, _, _, _, start, stop -> got += listOf(id, title, start, stop) }
        // 13:30 at +01:30 is 12:00 UTC and 07:30 at -05:00 is 12:30 UTC, so stop minus start is
        // 1,800,000 ms. The programme with start "soon" and the one with no channel attribute
        // produce no callback, and &amp; is decoded to &.
        assertEquals(listOf(listOf("a", "T & U", 1767268800000L, 1767270600000L)), got)
    }

    @Test
    fun perStreamGuidesAgreeWithTheXmlTvGuide() = runBlocking {
        sync.syncLiveChannelsAll()
        sync.syncFullEpg()
        // Runs after the XMLTV guide is stored, so the per-stream rows for 101 must replace the
        // overlapping XMLTV rows rather than sit beside them.
        assertEquals(SyncResult.Success, sync.syncShortEpg(101))
        val rows = db.epgDao().getByEpgChannelIdsChunked(listOf("worldnews.uk"), System.currentTimeMillis(), Long.MAX_VALUE)
        val short = rows.filter { it.streamId == 101 }
        assertEquals(4, short.size)
        // No programme twice: the XMLTV rows of the same times were dropped.
        assertEquals(rows.size, rows.map { it.startTimestamp }.toSet().size)
        // The catch-up guide (get_simple_data_table) has the same programmes, decoded, and 3 days back.
        val full = ServerApi(ctx).fullGuide(101)
        assertEquals(short.map { listOf(it.title, it.description, it.startTimestamp, it.stopTimestamp) },
            full.filter { p -> short.any { it.startTimestamp == p.start } }.map { listOf(it.title, it.description, it.start, it.end) })
        assertTrue(short.all { " " in it.title!! }) // decoded: base64 has no spaces
        // Two days is 172,800,000 ms, so the first programme of the catch-up guide must start
        // before that point.
        assertTrue(full.first().start < System.currentTimeMillis() - 2 * 86_400_000L)
    }

    @Test
    fun secondConcurrentSyncJoinsTheRunningOne() = runBlocking {
        val before = requests()
        val a = ArrayList<Int>()
        val b = ArrayList<Int>()
        val results = listOf(
            async { sync.syncLiveCategories() }, async { sync.syncLiveCategories() },
            async { sync.syncLiveChannelsAll { a += it } }, async { SyncManager(ctx).syncLiveChannelsAll { b += it } },
            async { sync.syncFullEpg() }, async { sync.syncFullEpg() },
        ).map { it.await() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.toString(), results.all { it == SyncResult.Success })
        val after = requests()
        // Each endpoint is requested exactly once despite two callers each, which shows that the
        // second call joined the first instead of fetching again.
        for (k in listOf("get_live_categories", "get_live_streams", "/xmltv.php")) assertEquals(k, 1, after[k]!! - before[k]!!)
        assertEquals(100, b.last())
        // The joining caller receives the same progress sequence as the one that started the sync.
        assertEquals(a, b)
    }

    @Test
    fun backgroundWorkersRefreshTheCatalogueAndCleanTheOldGuide() {
        assertEquals(ListenableWorker.Result.success(), work(::AutoRefreshWorker))
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val news = runBlocking(Dispatchers.IO) {
            assertEquals(8, db.channelDao().countAll())
            // Two one-hour rows on business24.uk, ending two days ago and two hours ago. Only the
            // first is older than the one-day cut-off.
            db.epgDao().insertAll(listOf(2 * day, 2 * 3_600_000L).map { ago ->
                EpgEntity(streamId = 0, epgChannelId = "business24.uk", title = "Old", description = null,
                    start = null, end = null, startTimestamp = now - ago - 3_600_000L, stopTimestamp = now - ago)
            })
            db.epgDao().getByEpgChannelIdsChunked(listOf("worldnews.uk"), 0, now).count { it.stopTimestamp < now - day }
        }
        assertTrue(news > 0)
        assertEquals(ListenableWorker.Result.success(), work(::AutoCleanWorker))
        runBlocking(Dispatchers.IO) {
            // Older than a day goes, except on a channel with catch-up.
            val old = db.epgDao().getByEpgChannelIdsChunked(listOf("business24.uk", "worldnews.uk"), 0, now)
            // Only the row that ended two hours ago remains on business24.uk.
            assertEquals(listOf(now - 2 * 3_600_000L), old.filter { it.epgChannelId == "business24.uk" && it.stopTimestamp < now }.map { it.stopTimestamp })
            assertEquals(news, old.count { it.epgChannelId == "worldnews.uk" && it.stopTimestamp < now - day })
        }
    }

    @Test
    fun cloudPullAndFavouriteAddRemoveOrderFollowTheServer() = runBlocking {
        // Switches to the trial login. This saves new credentials and clears all tables again on
        // the same application context.
        loggedIn("trial", "trial123")
        val repo = FavoritesRepository(db.favoritesDao())
        val server = suspend { ServerApi(ctx).support("prefs_get").getJSONArray("items").let { a -> (0 until a.length()).map { a.getString(it) } } }
        val local = suspend { db.favoritesDao().getByType("LIVE_CHANNEL").map { it.itemId } }
        repo.syncFromCloud("trial")
        CategorySettingsRepository().syncFromCloud("trial")
        // The cloud pull for the trial account marks only category 9 as disabled.
        assertEquals(setOf("9"), PreferenceManager(ctx).disabledLiveCategoryIds)
        assertEquals(emptyList<String>(), local())
        repo.addFavorite("trial", "LIVE_CHANNEL", "101")
        repo.addFavorite("trial", "LIVE_CHANNEL", "201")
        repo.addFavorite("trial", "LIVE_CHANNEL", "301")
        // The new order is applied before 101 is removed, so the remaining two must keep the order
        // 301, 201.
        repo.saveOrder("trial", "LIVE_CHANNEL", listOf("301", "101", "201"))
        repo.removeFavorite("trial", "LIVE_CHANNEL", "101")
        assertEquals(listOf("301", "201"), local())
        // The server stores each favourite as "type:id", in the saved order.
        assertEquals(listOf("LIVE_CHANNEL:301", "LIVE_CHANNEL:201"), server())
        db.favoritesDao().clearAll()
        // With the local table emptied, pulling from the cloud alone must restore both favourites
        // in their order.
        repo.syncFromCloud("trial")
        assertEquals(listOf("301", "201"), local())
        for (id in listOf("301", "201")) repo.removeFavorite("trial", "LIVE_CHANNEL", id)
        // Removing the rest leaves the trial account's server list empty again.
        assertEquals(emptyList<String>(), server())
    }

    /** Runs a worker's doWork as WorkManager would (WorkManager's start-up initializer does not run here). */
    private fun work(make: (Context, WorkerParameters) -> CoroutineWorker): ListenableWorker.Result {
        // A single thread serves as both the background executor and the WorkManager task executor
        // of the parameters.
        val ex = Executors.newSingleThreadExecutor()
        // The progress and foreground updaters throw when called, so a worker that reports
        // progress or asks to run in the foreground fails the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            ex, WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        // doWork is called directly without WorkManager scheduling. The main looper is then idled
        // so that anything the worker posted runs before the caller checks results.
        return runBlocking { make(ctx, params).doWork() }.also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun requests(): Map<String, Int> {
        // The path is relative to the working directory. A key is counted once per log line that
        // contains it, so the counts grow over the whole run and are compared only as differences.
        val log = File("target/stub.log").readLines()
        return listOf("get_live_categories", "get_live_streams", "/xmltv.php").associateWith { k -> log.count { k in it } }
    }

    companion object {
        /** The app pointed at the stand-in with the demo login stored, and an empty database. */
        fun loggedIn(user: String = "demo", pass: String = "demo123"): Context {
            val ctx = RuntimeEnvironment.getApplication()
            // Fails the test if Install.choose returns false for Stub.url.
            assertTrue(Install.choose(ctx, Stub.url))
            PreferenceManager(ctx).saveCredentials(Install.server, user, pass)
            // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO.
            runBlocking(Dispatchers.IO) { DatabaseProvider.get(ctx).clearAllTables() }
            return ctx
        }
    }
}
