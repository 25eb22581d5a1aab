/*
 * Reports Wi-Fi progress stages and messages under the WIFI category, usable wherever a
 * two-argument function is expected.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import kotlinx.coroutines.CoroutineScope

internal class WifiProgressReporter(private val scope: CoroutineScope) : (String, String) -> Unit {
    override fun invoke(stage: String, msg: String) {
        // Any exception from the report is caught and dropped.
        scope.runCatching { Agent.api.reportProgress("WIFI", stage, msg) }
    }
}
