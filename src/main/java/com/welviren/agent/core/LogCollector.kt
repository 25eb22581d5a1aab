package com.welviren.agent.core

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Collects the agent's OWN application logs as structured JSON.
 *
 * Logs come from the in-process ring buffer (AppLog). Only entries captured
 * since the last call are returned by [newSince] (incremental).
 */
object LogCollector {

    // Sequence of the newest AppLog entry already returned by newSince.
    @Volatile private var lastSeq = 0L
    private val year: Int by lazy { Calendar.getInstance().get(Calendar.YEAR) }

    /**
     * Logs added since the last call, as the structured JSON-objects array
     * { timestamp, level, context, message }, built from the AppLog buffer.
     */
    @Synchronized
    fun newSince(maxLines: Int = 300): JSONArray {
        val (newest, fresh) = AppLog.since(lastSeq)
        lastSeq = newest
        return if (fresh.length() > maxLines) tail(fresh, maxLines) else fresh
    }

    /** Most recent `maxLines` ring-buffer entries as structured JSON objects. */
    fun recentStructured(maxLines: Int = 200): JSONArray = AppLog.recent(maxLines)

    private fun readStructured(maxLines: Int): JSONArray {
        val pid = android.os.Process.myPid().toString()
        var entries = collect(runLogcat(arrayOf("logcat", "", "", "time", "--pid", pid)))
        if (entries.isEmpty()) {
            // Fallback via root shell: first with `--pid`, then the full log
            // (filtered by the tag allowlist).
            val out = RootShell.exec("logcat -d -v time --pid $pid")?.takeIf { it.isNotBlank() }
                ?: RootShell.exec("logcat -d -v time")
            if (out != null) entries = collect(out.split("\n"))
        }
        return JSONArray(entries.takeLast(maxLines))
    }

    /** Runs logcat, returning its lines (empty on any failure, never throws). */
    private fun runLogcat(cmd: Array<String>): List<String> = try {
        val p = Runtime.getRuntime().exec(cmd)
        val lines = p.inputStream.bufferedReader().readLines()
        p.waitFor()
        lines
    } catch (e: Exception) {
        AppLog.w(TAG, "logcat exec failed: ${e.message}")
        emptyList()
    }

    /**
     * Only the app's own logs: blank and separator lines are dropped, the rest
     * is parsed and kept only if its tag is in the allowlist (AGENT_TAGS).
     */
    private fun collect(lines: List<String>): List<JSONObject> =
        lines.filter { it.isNotBlank() && !it.startsWith("---------") }
            .map { parseLogLine(it, year) }
            .filter { it.optString("context") in AGENT_TAGS }

    /** Hard tag allowlist — agent tags only. Anything else (system/packages) is dropped. */
    private val AGENT_TAGS = setOf(
        "AgentService", "CommandHandler", "MediaCache",
        "DisplayPower", "WifiController", "OtaUpdater", "LogCollector",
    )

    /**
     * Parses one logcat `-v time` line:
     * "12-06 18:30:00.123  1234  5678 I/TAG(pid): message" →
     * { timestamp, level, context, message }.
     */
    internal fun parseLogLine(line: String, year: Int): JSONObject {
        val ts = line.take(18).trim()   // "12-06 18:30:00.123" (MM-DD HH:MM:SS.mmm)
        val levelChar = line.indexOf('/').let { slash ->
            if (slash in 1..30) line[slash - 1].toString() else ""
        }
        val level = when (levelChar) {
            "E" -> "ERROR"; "W" -> "WARNING"; "I" -> "INFO"; "D" -> "DEBUG"; "V" -> "VERBOSE"
            else -> "INFO"
        }
        val slash = line.indexOf('/')
        val context = if (slash > 0) line.substring(slash + 1).substringBefore('(').trim() else "AGENT"
        val message = line.substringAfter("): ", line).take(1000)
        return JSONObject().apply {
            put("timestamp", "$year-${ts.replace(' ', 'T')}")  // "YYYY-MM-DDTHH:MM:SS.mmm"
            put("level", level)
            put("context", context)
            put("message", message)
        }
    }

    /** Takes the last `n` entries of the array (most recent). */
    private fun tail(arr: JSONArray, n: Int): JSONArray {
        val out = JSONArray()
        val start = (arr.length() - n).coerceAtLeast(0)
        for (i in start until arr.length()) out.put(arr.get(i))
        return out
    }

    private const val TAG = "LogCollector"
}
