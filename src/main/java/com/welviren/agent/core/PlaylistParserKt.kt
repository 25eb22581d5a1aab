@file:JvmName("PlaylistParserKt")

package com.welviren.agent.core

/**
 * Fills in local (app-specific storage) paths for the playlist items via [resolve] and drops every item with no (or a blank) path
 * (a slot emptied completely is dropped too). An exception thrown by [resolve] counts as no path.
 */
fun Playlist.resolvingLocalPaths(resolve: (PlaylistItem) -> String?): Playlist {
    // Slot and item order is preserved; only unresolved items and emptied slots are removed.
    val newSlots = schedule.map { slot ->
        val kept = slot.items.mapNotNull { item ->
            val p = try { resolve(item) } catch (e: Exception) { null }
            // copy leaves the input item's localPath untouched.
            if (p.isNullOrBlank()) null else item.copy(localPath = p)
        }
        slot.copy(items = kept)
    }.filter { it.items.isNotEmpty() }
    return copy(schedule = newSlots)
}
