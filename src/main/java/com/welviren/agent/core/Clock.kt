/*
 * Reads the current time and date from a Calendar in the requested zone and formats them as
 * zero-padded strings or an ISO weekday number. Each call builds a fresh Calendar.
 */
package com.welviren.agent.core

import java.util.Calendar
import java.util.TimeZone

/** Clock/day in the given zone, or the default zone when none is given. */
object Clock {
    /**
     * A blank or null id uses the device default zone; Java maps an unrecognised id to GMT.
     */
    private fun cal(tz: String?): Calendar =
        if (tz.isNullOrBlank()) Calendar.getInstance()
        else Calendar.getInstance(TimeZone.getTimeZone(tz))

    fun hms(tz: String?): String = cal(tz).let {
        String.format(
            "%02d:%02d:%02d", it[Calendar.HOUR_OF_DAY],
            it[Calendar.MINUTE], it[Calendar.SECOND]
        )
    }

    fun hhmm(tz: String?): String = cal(tz).let {
        String.format("%02d:%02d", it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE])
    }

    /**
     * Calendar months start at 0, hence the +1.
     */
    fun isoDate(tz: String?): String = cal(tz).let {
        String.format(
            "%04d-%02d-%02d", it[Calendar.YEAR],
            it[Calendar.MONTH] + 1, it[Calendar.DAY_OF_MONTH]
        )
    }

    /** ISO weekday 1=Mon..7=Sun (Java SUNDAY=1 -> 7). */
    fun isoDay(tz: String?): Int = cal(tz)[Calendar.DAY_OF_WEEK].let {
        // Java counts Sunday as 1 and Monday as 2, so Monday becomes 1 and Saturday (7) becomes 6.
        if (it == Calendar.SUNDAY) 7 else it - 1
    }
}
