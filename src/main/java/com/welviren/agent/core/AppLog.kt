package com.welviren.agent.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory ring buffer of recent app log records, mirrored from the
 * android.util.Log calls, so the player's recent history can be queried.
 */
object AppLog {
    /**
     * Oldest entries are dropped once more than 800 are held, so a poller that falls behind loses
     * the gap without notice.
     */
    private const val CAP = 800

    private class Entry(val seq: Long, val json: JSONObject)

    private val buf = ArrayDeque<Entry>()
    private var counter = 0L
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized add(). The
     * timestamp has no zone offset.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)

    fun i(tag: String, msg: String) { Log.i(tag, msg); add("INFO", tag, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg); add("DEBUG", tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); add("WARNING", tag, msg) }
    /**
     * Only the throwable's message reaches the buffer; the stack trace goes to logcat alone.
     */
    fun w(tag: String, msg: String, t: Throwable) { Log.w(tag, msg, t); add("WARNING", tag, "$msg: ${t.message}") }
    fun e(tag: String, msg: String) { Log.e(tag, msg); add("ERROR", tag, msg) }
    fun e(tag: String, msg: String, t: Throwable) { Log.e(tag, msg, t); add("ERROR", tag, "$msg: ${t.message}") }

    @Synchronized
    private fun add(level: String, tag: String, msg: String) {
        // Timestamps use the synced clock; an empty string if it fails.
        val ts = runCatching { fmt.format(Date(TimeSync.nowMillis())) }.getOrDefault("")
        val entry = JSONObject()
            .put("timestamp", ts)
            .put("level", level)
            .put("context", tag)
            .put("message", msg.take(1000))
        // Seq starts at 1 and only grows, so since(0) returns everything still buffered.
        buf.addLast(Entry(++counter, entry))
        while (buf.size > CAP) buf.removeFirst()
    }

    /** Entries with seq > [lastSeq], oldest first, plus the newest seq
     *  returned (== lastSeq if nothing new) for the next incremental poll. */
    @Synchronized
    fun since(lastSeq: Long): Pair<Long, JSONArray> {
        val out = JSONArray()
        var newest = lastSeq
        for (e in buf) {
            // Entries are in seq order, so newest ends at the highest seq returned.
            if (e.seq > lastSeq) { out.put(e.json); newest = e.seq }
        }
        return newest to out
    }

    /** Last [n] entries, oldest first. */
    @Synchronized
    fun recent(n: Int): JSONArray {
        val out = JSONArray()
        // If n is at least the size, everything is returned; if n is zero or negative, nothing is.
        val start = (buf.size - n).coerceAtLeast(0)
        buf.forEachIndexed { i, e -> if (i >= start) out.put(e.json) }
        return out
    }
}
