package com.welviren.agent.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure power-schedule evaluator (shouldBeOn): a power instruction is active when any slot matches the day AND the time;
 * `days` empty = all days. End equal to start => empty interval => off. A start after the end wraps past midnight.
 * Day format: 1 = Monday ... 7 = Sunday.
 */
object PowerSchedule {

    /** @param dayIso day of week, 1 = Monday ... 7 = Sunday. @param hhmm current time as "HH:mm". */
    fun shouldBeOn(slots: JSONArray, dayIso: Int, hhmm: String): Boolean {
        for (i in 0 until slots.length()) {
            val s = slots.optJSONObject(i) ?: continue
            val start = s.optString("start", "00:00")
            // With the default end "23:59", the minute 23:59 itself counts as off because the end
            // is exclusive.
            val end = s.optString("end", "23:59")
            val days = s.optJSONArray("days")
            val dayOk = days == null || days.length() == 0 || run {
                var hit = false
                // A wrapped interval is matched against today's day, including the part after
                // midnight.
                for (d in 0 until days.length()) if (days.optInt(d) == dayIso) { hit = true; break }
                hit
            }
            if (!dayOk) continue
            // Plain string comparison needs zero-padded "HH:mm". For 22:00–06:00, 23:30 and 05:59
            // are on, and 06:00 is off.
            val timeOk = if (start <= end) hhmm >= start && hhmm < end else hhmm >= start || hhmm < end
            if (timeOk) return true
        }
        return false
    }
}
