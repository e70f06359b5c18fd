/*
 * Loads the overlay's data, then renders only after loading finishes.
 */
package com.cysafen.player.features.search

internal suspend fun SearchOverlay.loadThenRender() { loadData(); render() }
