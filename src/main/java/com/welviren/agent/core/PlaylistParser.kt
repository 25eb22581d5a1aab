package com.welviren.agent.core

import org.json.JSONArray
import org.json.JSONObject

/** Pure playlist parsing. */
object PlaylistParser {

    /**
     * Parses the backend playlist JSON into a [Playlist]. [resolveUrl] folds each item's media URL into an absolute URL.
     */
    fun parse(data: JSONObject, resolveUrl: (String) -> String): Playlist {
        val schedule = mutableListOf<ScheduleSlot>()
        val scheduleArr = data.optJSONArray("schedule") ?: JSONArray()
        for (i in 0 until scheduleArr.length()) {
            // Entries that are not objects are skipped silently, so slot positions may differ from
            // the source array.
            val slotObj = scheduleArr.optJSONObject(i) ?: continue
            val itemsArr = slotObj.optJSONArray("items") ?: JSONArray()

            val items = mutableListOf<PlaylistItem>()
            for (j in 0 until itemsArr.length()) {
                val itemObj = itemsArr.optJSONObject(j) ?: continue
                items.add(
                    PlaylistItem(
                        campaignId = itemObj.optString("campaignId"),
                        mediaUrl = resolveUrl(itemObj.optString("mediaUrl")),
                        mediaId = itemObj.optString("mediaId"),
                        duration = itemObj.optInt("duration", 10),
                        checksum = if (itemObj.isNull("checksum")) null else itemObj.optString("checksum").takeIf { it.isNotBlank() },
                        priority = itemObj.optInt("priority", 0),
                        validFrom = itemObj.optString("validFrom"),
                        validUntil = itemObj.optString("validUntil"),
                        daysOfWeek = itemObj.optJSONArray("daysOfWeek")?.let { arr ->
                            (0 until arr.length()).map { k -> arr.optInt(k) }
                        } ?: emptyList(),
                    )
                )
            }

            // Slots with no items are still added here; resolvingLocalPaths drops them later.
            schedule.add(
                ScheduleSlot(
                    start = slotObj.optString("start"),
                    end = slotObj.optString("end"),
                    items = items,
                )
            )
        }

        return Playlist(
            version = data.optString("version"),
            generatedAt = data.optString("generatedAt"),
            deviceId = data.optString("deviceId"),
            timezone = data.optString("timezone"),
            schedule = schedule,
        )
    }
}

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
