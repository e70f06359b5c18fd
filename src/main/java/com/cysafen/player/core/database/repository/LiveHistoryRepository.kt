package com.cysafen.player.core.database.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Recently watched live channels, newest first (SharedPreferences "xc_live_history").
 */
class LiveHistoryRepository(ctx: Context) {
    private val sp = (ctx.applicationContext ?: ctx).getSharedPreferences("xc_live_history", Context.MODE_PRIVATE)

    /** One watched channel; [watched_at] is epoch ms. */
    data class Item(val stream_id: Int?, val watched_at: Long?)

    fun getRecentlyWatched(): List<Item> =
        runCatching { Gson().fromJson<List<Item>>(sp.getString(KEY, "[]"), type) }.getOrNull().orEmpty()

    /** Puts [streamId] first, dropping its older entry; keeps the newest [MAX]. */
    fun add(streamId: Int) {
        val items = listOf(Item(streamId, System.currentTimeMillis())) +
            getRecentlyWatched().filter { it.stream_id != streamId }
        sp.edit().putString(KEY, Gson().toJson(items.take(MAX))).apply()
    }

    private companion object {
        const val KEY = "items"
        const val MAX = 50
        val type = object : TypeToken<List<Item>>() {}.type
    }
}
