/*
 * Holds the metadata as one in-memory JSON object, read from the file once at construction, and
 * rewrites the whole file after every change. recordPlay and updateInfo merge into a single entry
 * per mediaId and set its dirty flag. dirtyBatch turns the dirty entries into a flat array of
 * records and does not change any state. Only markSynced clears the flag, so an entry shows up in
 * every dirtyBatch until its id is passed there.
 */
package com.welviren.agent.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local per-media metadata record: a single JSON object file mapping
 * `mediaId -> {campaignId, filename, duration, fileSize, playCount, lastPlayed, dirty}`.
 * Changed entries are flagged dirty, handed out by [dirtyBatch] and cleared again
 * by [markSynced]. Writes are best-effort; a failed save is ignored.
 */
class MediaMetadataStore(private val file: File) {
    /**
     * A missing, unreadable or malformed file yields an empty map instead of a failed
     * construction, and the next save replaces that file's contents.
     */
    private val map = if (file.exists()) {
        runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    } else JSONObject()

    @Synchronized
    fun recordPlay(mediaId: String, campaignId: String) {
        if (mediaId.isBlank()) return
        // A new entry starts at playCount 0, so the increment below makes it 1; an existing entry
        // keeps the filename, duration and fileSize set by updateInfo.
        val entry = map.optJSONObject(mediaId) ?: JSONObject().put("playCount", 0)
        entry.put("campaignId", campaignId)
        // For example, a stored count of 4 becomes 5.
        entry.put("playCount", entry.optInt("playCount", 0) + 1)
        entry.put("lastPlayed", isoUtcNow())
        entry.put("dirty", true)
        map.put(mediaId, entry)
        save()
    }

    @Synchronized
    fun updateInfo(mediaId: String, campaignId: String, filename: String, duration: Int, fileSize: Long) {
        if (mediaId.isBlank()) return
        // An existing entry keeps its playCount and lastPlayed, so an info update never resets
        // play statistics.
        val entry = map.optJSONObject(mediaId) ?: JSONObject().put("playCount", 0)
        entry.put("campaignId", campaignId)
        entry.put("filename", filename)
        entry.put("duration", duration)
        entry.put("fileSize", fileSize)
        entry.put("dirty", true)
        map.put(mediaId, entry)
        save()
    }

    @Synchronized
    fun dirtyBatch(): JSONArray {
        val arr = JSONArray()
        val it = map.keys()
        while (it.hasNext()) {
            val id = it.next()
            // A key whose value is not a JSON object is skipped.
            val entry = map.optJSONObject(id) ?: continue
            if (entry.optBoolean("dirty", false)) {
                // Missing fields come out as empty strings or 0, so every record has the same
                // seven keys.
                arr.put(JSONObject().apply {
                    put("mediaId", id)
                    put("campaignId", entry.optString("campaignId"))
                    put("playCount", entry.optInt("playCount", 0))
                    put("lastPlayed", entry.optString("lastPlayed"))
                    put("filename", entry.optString("filename"))
                    put("duration", entry.optInt("duration", 0))
                    put("fileSize", entry.optLong("fileSize", 0))
                })
            }
        }
        return arr
    }

    @Synchronized
    fun markSynced(mediaIds: List<String>) {
        for (id in mediaIds) {
            // Ids that have no entry are ignored, and the list may be empty.
            map.optJSONObject(id)?.put("dirty", false)
        }
        save()
    }

    fun playCount(mediaId: String): Int = map.optJSONObject(mediaId)?.optInt("playCount", 0) ?: 0

    private fun save() = runCatching { file.writeText(map.toString()) }

    private fun isoUtcNow(): String {
        // The milliseconds are the literal text 000, so timestamps resolve only to whole seconds.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }
}
