/*
 * Reloads everything first, then selects the given category by id.
 */
package com.cysafen.player.features.livetv

internal suspend fun LiveTvActivity.openCategoryAndReload(c: LiveTvActivity.Cat) {
    reloadAll(true)
    selectCategory(c.id, true)
}
