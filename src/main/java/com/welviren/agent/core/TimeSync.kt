package com.welviren.agent.core

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps the offset between the backend's clock (the HTTP Date header of each reply) and the
 * local one, so log stamps follow the server's time on boxes whose clock is off.
 */
object TimeSync {
    @Volatile private var offsetMs = 0L

    /** A null or unparsable header leaves the offset as it was. */
    fun onServerDate(header: String?) {
        if (header.isNullOrBlank()) return
        val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
        val server = runCatching { fmt.parse(header)?.time }.getOrNull() ?: return
        offsetMs = server - System.currentTimeMillis()
    }

    /** The local clock plus the last known offset. */
    fun nowMillis(): Long = System.currentTimeMillis() + offsetMs
}
