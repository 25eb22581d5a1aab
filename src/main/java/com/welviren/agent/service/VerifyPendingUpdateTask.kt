package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog

/**
 * After an agent self-update, reports to the server whether the agent now runs a
 * different version than before the update: VERIFIED if it changed, FAILED if not.
 */
fun verifyPendingUpdateTask(now: String, from: String, session: String) {
    // The report runs on the caller's thread. Any Throwable from it is logged and swallowed.
    try {
        // This is a plain string inequality, so any change counts as VERIFIED, even a downgrade.
        if (from != now) {
            AppLog.i("AgentService", "update verified: $from → $now")
            Agent.api.reportDeploy("VERIFIED", "running $now (was $from)", session)
        } else {
            AppLog.w("AgentService", "update did not take — still $now")
            Agent.api.reportDeploy("FAILED", "still running $now after update", session)
        }
    } catch (t: Throwable) {
        AppLog.w("AgentService", "deploy verify report failed: ${t.message}")
    }
}
