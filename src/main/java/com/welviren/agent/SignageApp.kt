package com.welviren.agent

import android.app.Application
import com.welviren.agent.core.Agent
import com.welviren.agent.core.Watchdog

/**
 * Application entry point: installs the Watchdog crash handler first, then initializes
 * the shared Agent services.
 */
class SignageApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Watchdog.installCrashHandler(this)
        Agent.init(this)
    }
}
