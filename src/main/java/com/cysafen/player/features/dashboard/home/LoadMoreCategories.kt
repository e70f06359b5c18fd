/*
 * Appends up to n home category rows, resuming at catBuilt in catPlan. Each category's channels
 * are read from the database on the IO dispatcher, ranked by popScores and cut to fifteen. They
 * are then paired with now-playing data and added as a row whose action opens live TV filtered to
 * that category.
 */
package com.cysafen.player.features.dashboard.home

import android.content.Intent
import com.cysafen.player.core.api.Popularity
import com.cysafen.player.features.livetv.LiveTvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Append the next [n] category rows from the category plan. */
internal suspend fun HomeScreen.loadMoreCategories(n: Int) {
    repeat(n) {
        // When the plan runs out, the remaining iterations do nothing.
        val cat = catPlan.getOrNull(catBuilt) ?: return@repeat
        // Advanced before loading, so a category that yields no row is not retried on the next
        // call.
        catBuilt++
        val rows = withContext(Dispatchers.IO) { db.channelDao().getByCategory(cat.categoryId) }
        val top = Popularity.rank(rows, popScores) { it.streamId }.take(15)
        if (top.isEmpty()) return@repeat  // empty category -> no row, no wasted request
        val wa = nowPlaying(top)
        val cards = top.map { channelCard(it, wa[it.epgChannelId], rows) }
        addRow("cat:${cat.categoryId}", niceName(cat.name), "", cards,
            "All ${cat.name.lowercase()}" to {
                act.startActivity(Intent(act, LiveTvActivity::class.java)
                    .putExtra("category_id", cat.categoryId).putExtra("category_name", cat.name))
            })
    }
    catBusy = false
}
