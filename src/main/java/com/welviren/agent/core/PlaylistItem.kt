package com.welviren.agent.core

/**
 * The parser leaves validFrom, validUntil and daysOfWeek empty when the JSON omits them.
 */
data class PlaylistItem(
    val campaignId: String,
    val mediaUrl: String,
    val mediaId: String,
    val duration: Int, // seconds
    val checksum: String?,
    val priority: Int,
    val validFrom: String = "",
    val validUntil: String = "",
    val daysOfWeek: List<Int> = emptyList(),
    /** Local (app-specific storage) file path; set after [resolvingLocalPaths], null otherwise. */
    var localPath: String? = null,
)
