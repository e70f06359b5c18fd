/*
 * Pulls the live categories, the live channels, one stream's short guide and the full XMLTV guide
 * from the server into the Room database. The category, channel and full guide writes run inside a
 * Room transaction. Categories, channels and the full guide each have their own mutex, scope and
 * slot for the running Deferred in the companion, shared by every instance. A call either joins a
 * sync that is still running or starts a new one, so parallel callers share one download and one
 * result. Failures become SyncResult.Error, while cancellation is rethrown.
 */
package com.cysafen.player.core.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.withTransaction
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.AppDatabase
import com.cysafen.player.core.database.DatabaseProvider
import com.cysafen.player.core.database.entity.CategoryEntity
import com.cysafen.player.core.database.entity.ChannelEntity
import com.cysafen.player.core.database.entity.EpgEntity
import com.cysafen.player.core.database.entity.SyncMetaEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

/**
 * Pulls the live catalogue and the guide from the panel into the database. A second caller of a
 * sync that is still running joins it and gets its progress too. Progress is posted on the main thread.
 */
class SyncManager(ctx: Context) {
    /**
     * Keeping the application context stops this object from holding an Activity alive; the given
     * context is used only when it has no application context.
     */
    private val app: Context = ctx.applicationContext ?: ctx
    val db: AppDatabase = DatabaseProvider.get(app)
    private val api = ServerApi(app)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Replaces the LIVE categories (get_live_categories). */
    suspend fun syncLiveCategories(): SyncResult {
        // Under the mutex, a still-active sync is reused. Otherwise a lazy one is created, stored
        // and given its completion handler before start, so the handler is in place however fast
        // the work ends, and no second caller can slip in between the check and the store.
        val sync = categoriesSyncMutex.withLock {
            activeCategoriesSync?.takeIf { it.isActive }
                ?: categoriesSyncScope.async(start = CoroutineStart.LAZY) { runLiveCategories() }.also { newSync ->
                    activeCategoriesSync = newSync
                    newSync.invokeOnCompletion(LiveCategoriesSyncCompletion(newSync))
                    newSync.start()
                }
        }
        // Awaiting outside the lock lets later callers join while this one waits, and every joined
        // caller gets the same SyncResult.
        return sync.await()
    }

    /** Replaces all live channels (get_live_streams). */
    suspend fun syncLiveChannelsAll(onProgress: (Int) -> Unit = SyncLiveChannelsAllNoOpProgress): SyncResult {
        val sync = channelsSyncMutex.withLock {
            val running = activeChannelsSync?.takeIf { it.isActive }
            // A joining caller only adds its listener to the fan of the running sync. Percentages
            // posted before it joined are not replayed to it.
            if (running != null) {
                channelsFan?.add(onProgress, SyncLiveChannelsAllNoOpSaving)
                running
            } else {
                val fan = ProgressFan().also { it.add(onProgress, SyncLiveChannelsAllNoOpSaving) }
                channelsSyncScope.async(start = CoroutineStart.LAZY) { runLiveChannelsAll(ProgressFanForwarder(fan)) }.also { newSync ->
                    activeChannelsSync = newSync
                    channelsFan = fan
                    newSync.invokeOnCompletion(LiveChannelsSyncCompletion(newSync))
                    newSync.start()
                }
            }
        }
        return sync.await()
    }

    /** Replaces one stream's short EPG (get_short_epg). */
    suspend fun syncShortEpg(streamId: Int): SyncResult = withContext(Dispatchers.IO) {
        try {
            val body = api.player("get_short_epg", "stream_id" to streamId)
            // The stream's guide id from the channel table takes priority over each listing's
            // channel_id; channel_id is used only when the channel is unknown or its guide id is
            // blank.
            val guideId = db.channelDao().getByStreamIds(listOf(streamId)).firstOrNull()?.epgChannelId
            val rows = ServerApi.objects(JSONObject(body).optJSONArray("epg_listings")).mapNotNull { o ->
                val start = str(o, "start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
                val stop = str(o, "stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
                EpgEntity(
                    streamId = streamId,
                    epgChannelId = guideId?.takeIf { it.isNotBlank() } ?: str(o, "channel_id").orEmpty(),
                    title = ServerApi.decode(str(o, "title")),
                    description = ServerApi.decode(str(o, "description")),
                    start = str(o, "start"),
                    end = str(o, "end"),
                    startTimestamp = start * 1000,
                    stopTimestamp = stop * 1000,
                )
            }
            replaceShortEpg(streamId, rows)
            SyncResult.Success
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled sync is never
            // reported as an Error.
            throw e
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Downloads xmltv.php ([onProgress]) and replaces the guide with it ([onSaving]); past
     * programmes are kept only for channels with catch-up.
     */
    suspend fun syncFullEpg(
        onProgress: (Int) -> Unit = SyncFullEpgNoOpProgress,
        onSaving: (Int) -> Unit = SyncFullEpgNoOpSaving,
    ): SyncResult {
        val sync = fullEpgSyncMutex.withLock {
            // A running guide sync is joined as with channels: both listeners of the caller go
            // into its fan, and neither listener hears earlier percentages.
            val running = activeFullEpgSync?.takeIf { it.isActive }
            if (running != null) {
                fullEpgFan?.add(onProgress, onSaving)
                running
            } else {
                val fan = ProgressFan().also { it.add(onProgress, onSaving) }
                fullEpgSyncScope.async(start = CoroutineStart.LAZY) {
                    runFullEpg(ProgressFanProgressRef(fan), ProgressFanSavingRef(fan))
                }.also { newSync ->
                    activeFullEpgSync = newSync
                    fullEpgFan = fan
                    newSync.invokeOnCompletion(FullEpgSyncCompletion(newSync))
                    newSync.start()
                }
            }
        }
        return sync.await()
    }

    /**
     * The index i keeps the server's order as the category position. It counts every parsed
     * object, including ones skipped for a missing category_id, so positions can have gaps.
     */
    private suspend fun runLiveCategories(): SyncResult = try {
        val arr = JSONArray(api.player("get_live_categories"))
        val entities = ServerApi.objects(arr).mapIndexedNotNull { i, o ->
            val id = str(o, "category_id") ?: return@mapIndexedNotNull null
            CategoryEntity(id, str(o, "category_name").orEmpty(), "LIVE", i)
        }
        db.withTransaction { replaceLiveCategories(entities) }
        SyncResult.Success
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error(e)
    }

    private suspend fun runLiveChannelsAll(onProgress: (Int) -> Unit): SyncResult = try {
        // Progress goes to 0 at the start, 40 once the list has arrived, 40 to 90 while entries
        // are converted and 100 after the database write.
        post(onProgress, 0)
        val arr = JSONArray(api.player("get_live_streams"))
        post(onProgress, 40)
        val entities = ArrayList<ChannelEntity>(arr.length())
        var last = 40
        for (i in 0 until arr.length()) {
            // Entries without a positive stream_id are skipped, but they still count toward the
            // percentage.
            arr.optJSONObject(i)?.let(::channel)?.let(entities::add)
            // With 200 entries, i=0 gives 40 + 50/200 = 40, so nothing is posted; i=3 gives 41;
            // the last entry gives 90. Only a changed value is posted.
            val pct = 40 + (i + 1) * 50 / arr.length()
            if (pct != last) { last = pct; post(onProgress, pct) }
        }
        db.withTransaction { replaceLiveChannelsAll(entities) }
        post(onProgress, 100)
        SyncResult.Success
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error(e)
    }

    private suspend fun runFullEpg(onProgress: (Int) -> Unit, onSaving: (Int) -> Unit): SyncResult =
        withContext(Dispatchers.IO) {
            // The guide is downloaded to a temporary file in the cache directory. The finally
            // block deletes it after success, error or cancellation.
            val file = File.createTempFile("xmltv", ".xml", app.cacheDir)
            try {
                download(api.xmltvUrl(), file, onProgress)
                val total = file.length()
                // An empty download is an error, and the error comes before the transaction runs,
                // so the stored guide stays as it was.
                if (total <= 0L) throw IOException("The TV guide is empty")
                // Guide ids of channels with catch-up are loaded once into a set, which the insert
                // uses for each programme.
                val archiveIds = HashSet(db.channelDao().getArchiveEpgChannelIds())
                // These are mutable int boxes shared with code that runs inside the transaction
                // and the stream. lastPercent starts at -1, a value no real percentage has.
                val rows = Ref.IntRef()
                val lastPercent = Ref.IntRef().apply { element = -1 }
                // The file is read through a counting stream that gets the file size, the shared
                // last percentage, the main handler and onSaving. The whole insert is one
                // transaction, so a failure part-way rolls back all of its writes.
                SyncFullEpgCountingInputStream(FileInputStream(file), total, lastPercent, mainHandler, onSaving)
                    .buffered().use { input ->
                        db.withTransaction { insertXmlTvEpg(input, System.currentTimeMillis(), archiveIds, rows) }
                    }
                // The sync time is recorded only after the transaction has committed, so a failed
                // run leaves the previous time in place.
                db.syncMetaDao().upsert(SyncMetaEntity(SyncKeys.FULL_EPG, System.currentTimeMillis()))
                post(onSaving, 100)
                SyncResult.Success
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error(e)
            } finally {
                file.delete()
            }
        }

    /** Streams [url] into [to], reporting the share downloaded when the size is known. */
    private fun download(url: String, to: File, onProgress: (Int) -> Unit) {
        post(onProgress, 0)
        ServerApi.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Empty reply")
            // OkHttp reports -1 when the size is unknown. In that case only 0 and 100 are posted.
            val size = body.contentLength()
            var done = 0L
            var last = 0
            body.byteStream().use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (size > 0) {
                            // The percentage stays at 99 or below until the loop ends. For
                            // example, 1000 of 1000 bytes computes 100 but posts 99.
                            val pct = (done * 100 / size).toInt().coerceAtMost(99)
                            if (pct != last) { last = pct; post(onProgress, pct) }
                        }
                    }
                }
            }
        }
        // 100 is posted only after the stream has been fully read, and before the file is parsed.
        post(onProgress, 100)
    }

    /**
     * Reads XMLTV `<programme>` elements and hands each to [onProgramme] with its channel id,
     * title, description, raw start/stop and start/stop in epoch ms. Programmes without a
     * channel or readable times are skipped.
     */
    internal fun parseXmlTv(
        input: InputStream,
        onProgramme: (String, String?, String?, String?, String?, Long, Long) -> Unit,
    ) = Companion.parseXmlTv(input, onProgramme)

    /**
     * Every callback goes through the main looper, so listeners may update views, and percentages
     * arrive in the order they were posted.
     */
    private fun post(cb: (Int) -> Unit, pct: Int) {
        mainHandler.post { cb(pct) }
    }

    private fun channel(o: JSONObject): ChannelEntity? {
        // A missing, zero or negative stream_id drops the entry.
        val id = o.optInt("stream_id", 0).takeIf { it > 0 } ?: return null
        return ChannelEntity(
            streamId = id,
            num = str(o, "num")?.toDoubleOrNull()?.toInt(),
            name = str(o, "name"),
            streamIcon = str(o, "stream_icon"),
            epgChannelId = str(o, "epg_channel_id"),
            categoryId = str(o, "category_id"),
            tvArchive = o.optInt("tv_archive", 0),
            tvArchiveDuration = o.optInt("tv_archive_duration", 0),
        )
    }

    /**
     * org.json's optString turns a JSON null into the text "null", so isNull is checked first. An
     * empty string also maps to null.
     */
    private fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotEmpty() }

    /**
     * The exception's message is preferred; its toString is used when the message is null.
     */
    private fun error(e: Exception) = SyncResult.Error(e.message ?: e.toString(), e)

    /** Fans the progress of one running sync out to every caller that joined it. */
    class ProgressFan {
        // Copy-on-write lists let a caller join from another thread while percentages are being
        // delivered, without disturbing the delivery that is in progress.
        private val progressListeners = CopyOnWriteArrayList<(Int) -> Unit>()
        private val savingListeners = CopyOnWriteArrayList<(Int) -> Unit>()

        fun add(onProgress: (Int) -> Unit, onSaving: (Int) -> Unit) {
            progressListeners.add(onProgress)
            savingListeners.add(onSaving)
        }

        // Listeners are called in the order they were added, on whatever thread calls progress.
        fun progress(pct: Int) = progressListeners.forEach { it(pct) }

        fun saving(pct: Int) = savingListeners.forEach { it(pct) }
    }

    companion object {
        /**
         * Each sync runs in its own companion scope with a SupervisorJob. Cancelling an awaiting
         * caller does not cancel the shared sync, and one failed sync does not cancel the scope.
         */
        internal val channelsSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val channelsSyncMutex = Mutex()
        @Volatile internal var activeChannelsSync: Deferred<SyncResult>? = null
        @Volatile internal var channelsFan: ProgressFan? = null

        internal val categoriesSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val categoriesSyncMutex = Mutex()
        @Volatile internal var activeCategoriesSync: Deferred<SyncResult>? = null

        internal val fullEpgSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val fullEpgSyncMutex = Mutex()
        @Volatile internal var activeFullEpgSync: Deferred<SyncResult>? = null
        @Volatile internal var fullEpgFan: ProgressFan? = null

        /** See the instance [SyncManager.parseXmlTv]. */
        fun parseXmlTv(
            input: InputStream,
            onProgramme: (String, String?, String?, String?, String?, Long, Long) -> Unit,
        ) {
            val p = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, element names are matched literally against
            // "programme", "title" and "desc".
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect the encoding from the document.
            p.setInput(input, null)
            var channel: String? = null
            var start: String? = null
            var stop: String? = null
            var title: String? = null
            var desc: String? = null
            var inProgramme = false
            var event = p.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Only the first title and desc inside a programme are kept. Text outside a
                    // programme is ignored, and nextText moves the parser to the element's end
                    // tag.
                    when (p.name) {
                        "programme" -> {
                            inProgramme = true
                            channel = p.getAttributeValue(null, "channel")
                            start = p.getAttributeValue(null, "start")
                            stop = p.getAttributeValue(null, "stop")
                            // The text fields are reset so that a programme without a title or
                            // desc does not inherit the previous one's.
                            title = null
                            desc = null
                        }
                        "title" -> if (inProgramme && title == null) title = p.nextText()
                        "desc" -> if (inProgramme && desc == null) desc = p.nextText()
                    }
                } else if (event == XmlPullParser.END_TAG && p.name == "programme") {
                    inProgramme = false
                    val startMs = xmlTvTime(start)
                    val stopMs = xmlTvTime(stop)
                    val id = channel
                    // A programme is reported only at its end tag, and only with a non-blank
                    // channel and two readable times.
                    if (!id.isNullOrBlank() && startMs != null && stopMs != null) {
                        onProgramme(id, title, desc, start, stop, startMs, stopMs)
                    }
                }
                event = p.next()
            }
        }

        /** "20261216203000 +0000" (offset optional, UTC when missing) to epoch ms; null if unreadable. */
        internal fun xmlTvTime(s: String?): Long? {
            val t = s?.trim() ?: return null
            val digits = t.takeWhile(Char::isDigit)
            // At least twelve leading digits are needed, down to the minute. Seconds are read when
            // there are fourteen digits and are 0 otherwise.
            if (digits.length < 12) return null
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // clear drops the current time's fields, including milliseconds, so only the parsed
            // values remain.
            cal.clear()
            cal.set(
                digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt() - 1, digits.substring(6, 8).toInt(),
                digits.substring(8, 10).toInt(), digits.substring(10, 12).toInt(),
                if (digits.length >= 14) digits.substring(12, 14).toInt() else 0,
            )
            var ms = cal.timeInMillis
            val zone = t.substring(digits.length).trim()
            // The zone must start with a sign and have four more characters. If those characters
            // are not digits, the time is returned as UTC.
            if (zone.length >= 5 && (zone[0] == '+' || zone[0] == '-')) {
                val h = zone.substring(1, 3).toIntOrNull() ?: return ms
                val m = zone.substring(3, 5).toIntOrNull() ?: return ms
                val offset = (h * 60 + m) * 60_000L
                // The offset is subtracted to reach UTC. For example, 203000 with +0200 gives h=2,
                // m=0 and an offset of 7,200,000 ms, so 20:30 local becomes 18:30 UTC; -0130 adds
                // 5,400,000 ms instead.
                ms += if (zone[0] == '+') -offset else offset
            }
            return ms
        }
    }
}
