/*
 * Uploads recent structured log entries to the backend and logs how many were sent; any failure
 * only produces a warning.
 */
package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.LogCollector

fun fetchLogs() {
    try {
        // 200 is passed as the limit, and the count logged afterwards is read from the returned
        // collection.
        val logs = LogCollector.recentStructured(200)
        Agent.api.sendStructuredLogs(logs)
        AppLog.i("AgentService", "FETCH_LOGS: uploaded ${logs.length()} log entries")
    } catch (e: Exception) {
        AppLog.w("AgentService", "FETCH_LOGS failed: ${e.message}")
    }
}
