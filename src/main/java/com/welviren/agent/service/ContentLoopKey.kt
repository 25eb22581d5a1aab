/*
 * Builds a key from an item's local path and duration; for example, path /a.mp4 with 10 seconds
 * gives /a.mp4:10.
 */
package com.welviren.agent.service

import com.welviren.agent.core.PlayableItem

internal object ContentLoopKey : (PlayableItem) -> CharSequence {
    override fun invoke(item: PlayableItem): CharSequence {
        return "${item.localPath}:${item.durationSec}"
    }
}
