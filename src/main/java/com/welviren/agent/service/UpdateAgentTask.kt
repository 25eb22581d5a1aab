package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one UPDATE_AGENT command, reporting the outcome for the deploy session.
 */
fun updateAgentTask(scope: CoroutineScope, url: String, service: AgentService, sessionId: String) {
    // Deploy reports are fire-and-forget, and a failed report is dropped silently.
    val report: (String, String) -> Unit = { status, message ->
        scope.launch { runCatching { Agent.api.reportDeploy(status, message, sessionId) } }
    }
    if (url.isBlank()) {
        AppLog.e("AgentService", "UPDATE_AGENT: no url in command")
        return report("FAILED", "no bundle url in command")
    }
    // The command may point straight at an .apk, or at a manifest that lists one.
    val target = if (url.endsWith(".apk", ignoreCase = true)) url
                 else service.resolveApkFromManifest(url, report)
    // A null or blank result stops here, and nothing more is reported from this function.
    if (target.isNullOrBlank()) return
    // The report callback is handed on so the OTA step can send its own progress and outcome.
    service.ota.update(target, Agent.config.updateToken, sessionId, report)
}
