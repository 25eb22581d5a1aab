/*
 * Reports a Wi-Fi status and message together with the SSID fixed at construction; errors from the
 * report are caught and ignored.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import kotlinx.coroutines.CoroutineScope

internal class WifiStatusReporter(private val scope: CoroutineScope, private val ssid: String) : (String, String) -> Unit {
    override fun invoke(status: String, msg: String) {
        scope.runCatching { Agent.api.reportWifiStatus(status, ssid, msg) }
    }
}
