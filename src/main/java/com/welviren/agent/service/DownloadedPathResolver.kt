/*
 * Maps a playlist item to the absolute path of its cached media file, downloading it through the
 * cache using the item's URL, checksum and campaign id.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.PlaylistItem

internal object DownloadedPathResolver : (PlaylistItem) -> String? {
    override fun invoke(item: PlaylistItem): String? {
        return try {
            Agent.cache.download(item.mediaUrl, item.checksum, item.campaignId).absolutePath
        } catch (e: Exception) {
            // Any exception is logged with the URL and becomes null, so callers must handle a
            // missing path.
            AppLog.e("AgentService", "download failed ${item.mediaUrl}: ${e.message}")
            null
        }
    }
}
