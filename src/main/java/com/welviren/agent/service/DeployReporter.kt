/*
 * Sends deploy status reports tagged with the session id fixed at construction, usable wherever a
 * two-argument function is expected.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import kotlinx.coroutines.CoroutineScope

internal class DeployReporter(private val scope: CoroutineScope, private val sessionId: String) : (String, String) -> Unit {
    override fun invoke(status: String, msg: String) {
        // Any failure of the report is caught and discarded, so the caller carries on.
        scope.runCatching { Agent.api.reportDeploy(status, msg, sessionId) }
    }
}
