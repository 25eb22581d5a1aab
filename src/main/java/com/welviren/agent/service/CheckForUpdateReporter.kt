/*
 * Turns a status and message pair into a deploy report that carries no session argument, usable
 * wherever a two-argument function is expected.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdateReporter(private val scope: CoroutineScope) : (String, String) -> Unit {
    override fun invoke(status: String, message: String) {
        // runCatching runs the report right away on the caller's thread and drops any exception it
        // throws.
        scope.runCatching { Agent.api.reportDeploy(status, message) }
    }
}
