/*
 * Function object that takes one parsed programme. It skips the programme if it ended before
 * keepPastFrom on a channel outside archiveIds. Otherwise it binds the fields to the shared insert
 * statement, executes it and counts it in rows.
 */
package com.cysafen.player.core.sync

import androidx.sqlite.db.SupportSQLiteStatement
import kotlin.jvm.internal.Ref

internal class XmlTvRowInserter(
    private val keepPastFrom: Long,
    private val archiveIds: HashSet<String>,
    private val insert: SupportSQLiteStatement,
    private val rows: Ref.IntRef,
) : (String, String?, String?, String?, String?, Long, Long) -> Unit {
    override fun invoke(
        epgChannelId: String,
        title: String?,
        description: String?,
        start: String?,
        end: String?,
        startTimestamp: Long,
        stopTimestamp: Long,
    ) {
        // Past programmes are kept only for channels with an archive.
        if (stopTimestamp < keepPastFrom && epgChannelId !in archiveIds) return
        // Example: with keepPastFrom 1000 and stopTimestamp 900, the row is inserted only for a
        // channel in archiveIds, while a stopTimestamp of 1000 is inserted for any channel.
        insert.bindString(1, epgChannelId)
        // Nulls need bindNull, and indexes 2 to 5 match the title, description, start and end
        // placeholders.
        if (title == null) insert.bindNull(2) else insert.bindString(2, title)
        if (description == null) insert.bindNull(3) else insert.bindString(3, description)
        if (start == null) insert.bindNull(4) else insert.bindString(4, start)
        if (end == null) insert.bindNull(5) else insert.bindString(5, end)
        insert.bindLong(6, startTimestamp)
        insert.bindLong(7, stopTimestamp)
        // The same statement is reused on every call, so all seven indexes are rebound each time
        // to overwrite the previous row's values.
        insert.executeInsert()
        // rows is a shared Ref, so the running total is visible to whoever created it.
        rows.element++
    }
}
