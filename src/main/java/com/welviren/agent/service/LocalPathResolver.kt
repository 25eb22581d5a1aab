/*
 * Looks up an item's media in the cache without downloading it, returning the absolute path, or
 * null when the cache has no file for its URL.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.PlaylistItem

internal object LocalPathResolver : (PlaylistItem) -> String? {
    override fun invoke(item: PlaylistItem): String? {
        return Agent.cache.getLocalPath(item.mediaUrl)?.absolutePath
    }
}
