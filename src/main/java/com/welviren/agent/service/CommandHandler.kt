package com.welviren.agent.service

import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.Privileges
import com.welviren.agent.core.UiAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Executes a single control-plane command and always reports its result to the panel.
 *
 * Every command gets one of three statuses:
 *  - ACCEPTED: executed.
 *  - FAILED: the handler ran but could not do its job.
 *  - UNSUPPORTED: no handler exists for this action at all.
 */
object CommandHandler {

    private const val TAG = "CommandHandler"

    fun execute(service: AgentService, scope: CoroutineScope, cmd: JSONObject) {
        val action = cmd.optString("action")
        // A command without params gets an empty object, so every optString below falls back to
        // its default or to an empty string.
        val params = cmd.optJSONObject("params") ?: JSONObject()
        val id = cmd.optString("id")
        AppLog.i(TAG, "command: $action")
        try {
            // Action names match exactly and are case-sensitive. "clear_media" and "CLEAN_CACHE"
            // must arrive in those exact spellings, and anything else is reported as UNSUPPORTED.
            when (action) {
                // ---- screen / playback ----
                "STOP_PLAYBACK" -> Agent.playbackEnabled.value = false
                "START_PLAYBACK" -> Agent.playbackEnabled.value = true

                // ---- device ----
                "REBOOT" -> service.rebootDevice()
                "SET_ROTATION" -> {
                    // A missing orientation means landscape.
                    val o = params.optString("orientation", "landscape")
                    Agent.orientation.value = o
                    Agent.config.orientation = o
                    // emit suspends, so it runs in its own coroutine. The orientation is already
                    // stored by the time the UI rotates.
                    scope.launch { Agent.uiActions.emit(UiAction.Rotate(o)) }
                }

                // ---- kiosk release ----
                "PAUSE_KIOSK" -> {
                    // Refuse if this box cannot return to the screen on its own.
                    Privileges.ensureOverlayPermission(service)
                    // This check runs before any state is touched, so a refusal leaves the box in
                    // kiosk mode.
                    if (!service.canReturnToScreen()) {
                        val why = "refusing to release the screen: this box cannot bring the player " +
                            "back on its own, so the panel could not undo it. Grant \"display " +
                            "over other apps\" (adb shell appops set com.welviren.agent " +
                            "SYSTEM_ALERT_WINDOW allow) or set the app as device owner first."
                        AppLog.w(TAG, why)
                        // Returning here skips the ACCEPTED report, so each command is reported
                        // exactly once.
                        return report(scope, id, action, "FAILED", why)
                    }

                    Agent.config.kioskPaused = true
                    Agent.playbackEnabled.value = false
                    // Give up the HOME role so the stock launcher can take over the screen.
                    Privileges.releaseHomeRole(service)
                    // Ask the UI to release the screen.
                    scope.launch { Agent.uiActions.emit(UiAction.ReleaseScreen) }
                    AppLog.i(TAG, "screen released — the box is an ordinary Android device until resumed")
                }
                "RESUME_KIOSK" -> {
                    // These flags are set before the player is brought back. If bringPlayerBack
                    // fails, the config stays resumed even though FAILED is reported.
                    Agent.config.kioskPaused = false
                    Agent.playbackEnabled.value = true
                    Privileges.grantWhatWeCan(service)
                    // Report FAILED if the player could not be brought back on screen.
                    if (service.bringPlayerBack()) {
                        AppLog.i(TAG, "screen taken back — playback resumes")
                    } else {
                        val why = "could not put the player back on screen: Android blocked the launch. " +
                            "Grant \"display over other apps\" on this box, or start the app from " +
                            "the television once."
                        AppLog.w(TAG, why)
                        return report(scope, id, action, "FAILED", why)
                    }
                }
                "RESTART_AGENT" -> service.restartAgent()
                "FETCH_LOGS" -> service.fetchLogs()
                "UPDATE_AGENT" -> service.updateAgent(Agent.api.fullUrl(params.optString("bundleUrl").ifBlank { params.optString("apkUrl") }), params.optString("sessionId"))
                "CHECK_UPDATE" -> service.checkForUpdate()

                // ---- network ----
                "SET_WIFI" -> service.setWifi(params.optString("ssid"), params.optString("password"))
                "SCAN_WIFI" -> service.scanWifi()

                // ---- TV power ----
                "TV_ON" -> service.tvPower(on = true, report = true)
                "TV_OFF" -> service.tvPower(on = false, report = true)

                // ---- cache ----
                "CLEAN_CACHE" -> {
                    val n = Agent.cache.clearAll()
                    // Force a full refetch: the playlist may be unchanged but its files are gone.
                    Agent.config.playlistVersion = ""
                    service.invalidateQueue()
                    AppLog.i(TAG, "cache cleared: $n files (playlist version reset for a full refetch)")
                }
                "clear_media" -> {
                    // Drop one item's cached files so it re-downloads on the next playlist pass.
                    val mediaUrl = params.optString("mediaUrl")
                    // A blank mediaUrl does nothing but is still reported as ACCEPTED.
                    if (mediaUrl.isNotBlank()) {
                        val full = Agent.api.fullUrl(mediaUrl)
                        Agent.cache.deleteByUrl(full)
                        // Force the playlist back to a full pass so the item re-downloads now.
                        Agent.config.playlistVersion = ""
                        service.invalidateQueue()
                    }
                }
                "clear_campaign_cache" -> {
                    // Drop every cached playlist item for a campaign and force a full
                    // playlist re-download.
                    val campaignId = params.optString("campaignId")
                    // A blank campaignId does nothing but is still reported as ACCEPTED.
                    if (campaignId.isNotBlank()) {
                        val n = Agent.cache.deleteByCampaign(campaignId)
                        Agent.config.playlistVersion = ""
                        service.invalidateQueue()
                        AppLog.i(TAG, "campaign $campaignId cache cleared: $n files")
                    }
                }

                else -> {
                    AppLog.w(TAG, "unknown command: $action")
                    return report(scope, id, action, "UNSUPPORTED",
                        "this agent has no handler for $action")
                }
            }
            // This is reached only when no branch returned early.
            report(scope, id, action, "ACCEPTED")
        } catch (e: Exception) {
            // Only Exception is caught, so Errors escape without any report.
            AppLog.e(TAG, "command $action failed: ${e.message}")
            report(scope, id, action, "FAILED", e.message ?: "unknown error")
        }
    }

    /**
     * The report is fire-and-forget, so execute never waits on the network. A failed report is
     * logged and not retried.
     */
    private fun report(scope: CoroutineScope, id: String, action: String, status: String, message: String = "") {
        scope.launch {
            runCatching { Agent.api.reportCommandResult(id, action, status, message) }
                .onFailure { AppLog.w(TAG, "command result report failed: ${it.message}") }
        }
    }
}
