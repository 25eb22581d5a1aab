/*
 * Parsed playlist holding metadata strings and schedule slots that hold the items.
 */
package com.welviren.agent.core

data class Playlist(
    val version: String,
    val generatedAt: String,
    val deviceId: String,
    val timezone: String,
    val schedule: List<ScheduleSlot>,
)
