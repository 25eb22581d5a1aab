package com.welviren.agent.core

/** A playable item with [localPath] set (an app-specific storage file path). */
data class PlayableItem(
    val localPath: String,
    val durationSec: Int,
    val mediaId: String,
    val campaignId: String,
    val mediaUrl: String,
)
