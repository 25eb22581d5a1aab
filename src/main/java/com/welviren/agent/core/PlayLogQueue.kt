/*
 * Appends one JSON entry per play to an in-memory array, which is read from the file at
 * construction and saved in full after each change. Callers read the oldest entries with batch
 * and, once they have been handled, drop that many from the front with removeBatch. batch does not
 * remove anything, so the same entries come back until they are removed. Every public method is
 * synchronized on the instance.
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
 * Persistent play-log queue backed by a JSON array file. Entries stay queued
 * until [removeBatch] drops them.
 */
class PlayLogQueue(private val file: File) {
    /**
     * A missing or corrupt file starts an empty queue.
     */
    private val queue = if (file.exists()) {
        runCatching { JSONArray(file.readText()) }.getOrElse { JSONArray() }
    } else JSONArray()

    @Synchronized
    fun logPlay(item: PlayableItem) {
        queue.put(entryFor(item, isoUtcNow()))
        save()
    }

    @Synchronized
    fun batch(size: Int = 50): JSONArray {
        val out = JSONArray()
        // With 120 entries queued and a size of 50, this returns indices 0–49; with 30 queued, it
        // returns all 30.
        for (i in 0 until minOf(queue.length(), size)) out.put(queue.get(i))
        return out
    }

    @Synchronized
    fun removeBatch(count: Int) {
        // Keeps the entries from index count onward; a count at or above the queue length empties
        // the queue.
        val remaining = JSONArray()
        for (i in count until queue.length()) remaining.put(queue.get(i))
        // Clears and refills the same array in place, because queue is a val.
        while (queue.length() > 0) queue.remove(0)
        for (i in 0 until remaining.length()) queue.put(remaining.get(i))
        save()
    }

    @Synchronized
    fun size(): Int = queue.length()

    private fun save() = runCatching { file.writeText(queue.toString()) }

    // ISO 8601 UTC timestamp with the milliseconds written as 000
    private fun isoUtcNow(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }

    companion object {
        /** One play-log entry. durationPlayed is reported equal to the
         *  expected duration. */
        fun entryFor(item: PlayableItem, playedAt: String): JSONObject = JSONObject().apply {
            put("campaignId", item.campaignId)
            put("mediaId", item.mediaId)
            put("playedAt", playedAt)
            put("durationPlayed", item.durationSec)
            put("durationExpected", item.durationSec)
        }
    }
}
