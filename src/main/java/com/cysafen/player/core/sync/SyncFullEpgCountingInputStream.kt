/*
 * Counts bytes as they are read from a file stream and turns the count into a percent of total. A
 * new value is posted to onSaving through the main Handler only when it differs from lastPercent.
 * Because lastPercent is a shared Ref, the last posted value is visible to whoever supplied it.
 */
package com.cysafen.player.core.sync

import android.os.Handler
import java.io.FileInputStream
import java.io.FilterInputStream
import kotlin.jvm.internal.Ref

class SyncFullEpgCountingInputStream(
    `in`: FileInputStream,
    private val total: Long,
    private val lastPercent: Ref.IntRef,
    private val mainHandler: Handler,
    private val onSaving: (Int) -> Unit,
) : FilterInputStream(`in`) {
    private var read: Long = 0L

    private fun count(n: Long) {
        // Nothing is added or posted for -1 at end of stream or for a zero-byte read.
        if (n <= 0) return
        read += n
        // Example: 512 of 1024 bytes gives 50. The cap at 99 keeps 100 from ever being posted from
        // here.
        val percent = ((read * 100) / total).toInt().coerceAtMost(99)
        if (percent != lastPercent.element) {
            lastPercent.element = percent
            // onSaving therefore runs on the Handler's thread, not on the reading thread.
            mainHandler.post { onSaving(percent) }
        }
    }

    override fun read(): Int {
        val b = super.read()
        // A single-byte read is counted only when a byte came back, not when -1 does.
        if (b >= 0) count(1)
        return b
    }

    override fun read(
        b: ByteArray,
        off: Int,
        len: Int,
    ): Int {
        val r = super.read(b, off, len)
        count(r.toLong())
        return r
    }
}
