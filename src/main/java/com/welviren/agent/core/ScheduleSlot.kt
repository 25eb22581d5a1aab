package com.welviren.agent.core

/** One time slot of a playlist; [start] and [end] are "HH:mm" and a start after the end wraps past midnight. */
data class ScheduleSlot(
    val start: String,
    val end: String,
    val items: List<PlaylistItem>,
)
