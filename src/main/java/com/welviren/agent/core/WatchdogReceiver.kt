package com.welviren.agent.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Periodic watchdog tick: relaunches the Player when the agent is configured and
 * the Player isn't in the foreground, then re-arms itself via [Watchdog.arm] so it
 * keeps ticking.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Initialise the shared config holder before reading it.
        runCatching { Agent.init(context) }
        if (Agent.config.isConfigured && !Watchdog.isPlayerForeground(context)) {
            Watchdog.launchPlayer(context)
        }
        // Runs on every tick, whatever the branch, because each alarm fires only once.
        Watchdog.arm(context)
    }
}
