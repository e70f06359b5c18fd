/*
 * Refills the epg table from an XMLTV stream. It drops the epg indexes, deletes every row, inserts
 * parsed rows through one compiled statement, and then recreates the indexes, so individual
 * inserts do not have to maintain them.
 */
package com.cysafen.player.core.sync

import com.cysafen.player.core.database.AppDatabase
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal suspend fun SyncManager.insertXmlTvEpg(
    input: InputStream,
    keepPastFrom: Long,
    archiveIds: HashSet<String>,
    rows: Ref.IntRef,
) {
    val sqlDb = db.openHelper.writableDatabase
    for ((indexName, _) in AppDatabase.EPG_INDEXES) {
        sqlDb.execSQL("DROP INDEX IF EXISTS `$indexName`")
    }
    sqlDb.execSQL("DELETE FROM `epg`")
    // streamId is written as 0 for every row, and the seven placeholders are bound by
    // XmlTvRowInserter in this column order.
    val insert =
        sqlDb.compileStatement(
            "INSERT INTO `epg` (`streamId`, `epgChannelId`, `title`, `description`, `start`, `end`, `startTimestamp`, `stopTimestamp`) " +
                "VALUES (0, ?, ?, ?, ?, ?, ?, ?)",
        )
    try {
        // XmlTvRowInserter applies the keepPastFrom and archiveIds filter and adds one to rows for
        // each insert.
        parseXmlTv(input, XmlTvRowInserter(keepPastFrom, archiveIds, insert, rows))
    } finally {
        // Closed even if parsing throws, in which case the exception also skips the index rebuild
        // below.
        insert.close()
    }
    for ((indexName, columns) in AppDatabase.EPG_INDEXES) {
        sqlDb.execSQL("CREATE INDEX IF NOT EXISTS `$indexName` ON `epg` ($columns)")
    }
}
