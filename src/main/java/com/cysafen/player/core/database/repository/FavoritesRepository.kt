/*
 * Keeps a local favorites table in step with the server. Reads come only from the DAO, while adds,
 * removes and reorders write locally first and then send a support call to the server. A sync from
 * the server clears the table and rebuilds it from the returned "type:itemId" strings. Rows are
 * keyed by "type:itemId", and their position values order the items within each type.
 */
package com.cysafen.player.core.database.repository

import com.cysafen.player.PlayerApp
import com.cysafen.player.core.api.ServerApi
import com.cysafen.player.core.database.dao.FavoritesDao
import com.cysafen.player.core.database.entity.FavoriteEntity

class FavoritesRepository(
    private val favoritesDao: FavoritesDao
) {

    /**
     * A new ServerApi is built from the application object on every access.
     */
    private val api: ServerApi
        get() = ServerApi(PlayerApp.app)

    suspend fun getFavoriteItemIds(type: String): Set<String> {
        return favoritesDao.getByType(type).map { it.itemId }.toSet()
    }

    /** Replaces the local favorites with the server's list; any failure is ignored. */
    suspend fun syncFromCloud(userId: String) {
        try {
            val resp = api.support("prefs_get", emptyArray())
            // Without an "items" array this returns before clearing, so the local favorites stay
            // as they were.
            val items = resp.optJSONArray("items") ?: return
            favoritesDao.clearAll()
            for (i in 0 until items.length()) {
                // Each entry has the form "type:itemId"
                val key = items.optString(i)
                // limit = 2 keeps any later colons in the item id, so "song:a:b" gives type "song"
                // and item id "a:b".
                val parts = key.split(":", limit = 2)
                val type = parts.getOrNull(0).orEmpty()
                val itemId = parts.getOrNull(1).orEmpty()
                if (type.isEmpty() || itemId.isEmpty()) continue
                // The position is the 1-based array index, so skipped entries leave gaps in the
                // numbering.
                favoritesDao.upsert(
                    FavoriteEntity(
                        key = key,
                        type = type,
                        itemId = itemId,
                        addedAt = System.currentTimeMillis(),
                        position = i + 1
                    )
                )
            }
        } catch (e: Exception) {
        }
    }

    suspend fun addFavorite(userId: String, type: String, itemId: String) {
        val key = "$type:$itemId"
        // With no rows for the type, the new item gets position 0; with a maximum of 3 it gets 4.
        val pos = favoritesDao.maxPosition(type) ?: 0
        favoritesDao.upsert(
            FavoriteEntity(
                key = key,
                type = type,
                itemId = itemId,
                addedAt = System.currentTimeMillis(),
                position = if (pos > 0) pos + 1 else 0
            )
        )
        // Unlike removal, a server error here reaches the caller after the local row is already
        // saved.
        api.support("fav_set", arrayOf("type" to type, "id" to itemId, "on" to "1"))
    }

    suspend fun removeFavorite(userId: String, type: String, itemId: String) {
        favoritesDao.deleteByKey("$type:$itemId")
        try {
            api.support("fav_set", arrayOf("type" to type, "id" to itemId, "on" to ""))
        } catch (e: Exception) {
        }
    }

    suspend fun saveOrder(userId: String, type: String, itemIdsInOrder: List<String>) {
        itemIdsInOrder.forEachIndexed { index, id ->
            favoritesDao.setPosition("$type:$id", index + 1)
        }
        // Server errors are swallowed, and the local positions set above stay in place.
        runCatching {
            api.support("fav_order", arrayOf("type" to type, "ids" to itemIdsInOrder.joinToString(",")))
        }
    }
}
