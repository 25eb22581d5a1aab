/*
 * Runs the device's background agent as a started foreground service. onCreate initialises Agent,
 * goes foreground, arms the watchdog and launches run on an IO scope that onDestroy cancels. run
 * restores state once through startUp, then loops forever: it registers, then runs a playlist loop
 * (fetch, rebuild the play queue, apply the power schedule) beside a heartbeat loop until the
 * panel unpairs the device, and then registers again. Commands arriving with a heartbeat go to
 * CommandHandler, which calls back into the public methods here. The Agent singletons, loopKey and
 * scheduledOn are the state shared between these loops.
 */
package com.welviren.agent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.welviren.agent.R
import com.welviren.agent.core.Agent
import com.welviren.agent.core.ApiException
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.Clock
import com.welviren.agent.core.GithubUpdater
import com.welviren.agent.core.LogCollector
import com.welviren.agent.core.PlayableItem
import com.welviren.agent.core.Playlist
import com.welviren.agent.core.PlaylistItem
import com.welviren.agent.core.PlaylistParser
import com.welviren.agent.core.PowerSchedule
import com.welviren.agent.core.Privileges
import com.welviren.agent.core.SystemAppInstaller
import com.welviren.agent.core.UiAction
import com.welviren.agent.core.UsbProvisioner
import com.welviren.agent.core.Watchdog
import com.welviren.agent.core.resolvingLocalPaths
import com.welviren.agent.hw.DisplayPowerController
import com.welviren.agent.hw.WifiController
import com.welviren.agent.ota.OtaUpdater
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The background agent: registers with the backend, heartbeats, runs the panel's commands, keeps
 * the playlist, its media and the play queue in sync and follows the power schedule. A foreground
 * service, so it keeps working while a video plays.
 */
class AgentService : Service() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the loops and the other
     * launched jobs; IO suits the blocking network and disk calls made everywhere here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read through Agent on every access, so this always sees the config object Agent currently
     * holds.
     */
    private val config get() = Agent.config
    private val display by lazy { DisplayPowerController(this) }
    private val wifi by lazy { WifiController(this) }
    /**
     * Left public, unlike the other helpers, so code outside this class can reach the updater.
     */
    val ota by lazy { OtaUpdater(this) }

    /** The last playlist fetched, kept on disk so playback starts before the network answers. */
    private val playlistFile by lazy { File(filesDir, "playlist.json") }

    // ContentLoopKey of the queue last handed to the player.
    @Volatile private var loopKey = ""

    // What the power schedule last asked for; null until it first decides.
    @Volatile private var scheduledOn: Boolean? = null

    /**
     * Binding is not supported; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Must come first, since config, api and metrics below all come from Agent.
        Agent.init(this)
        // Called right away because a service started with startForegroundService must enter the
        // foreground soon or the system stops it.
        startForeground(NOTIFICATION_ID, notification())
        Watchdog.arm(this)
        // Playback resumes in whatever kiosk-paused state was saved before the last restart.
        Agent.playbackEnabled.value = !config.kioskPaused
        scope.launch { run() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cancelling the scope ends run, both loops and any command work still in flight.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Android O and later need a channel before posting; IMPORTANCE_LOW keeps the ongoing
        // notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Before O, only the deprecated constructor without a channel exists.
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
                      else Notification.Builder(this)
        return builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    // ── Main loop ────────────────────────────────────────────────────────────

    private suspend fun run() {
        // Runs once per service start, before any network call, so a saved playlist can play while
        // the backend is unreachable.
        startUp()
        while (true) {
            // Returns only once the backend accepts the registration, retrying every RETRY_MS
            // until then.
            register()
            // coroutineScope returns only after its children finish, so cancelling the playlist
            // loop is what lets the outer loop register again.
            coroutineScope {
                val playlist = launch {
                    while (true) {
                        syncPlaylist()
                        rebuildQueue()
                        applyPowerSchedule()
                        // The interval is read on each pass, so a changed setting takes effect
                        // after the current wait.
                        delay(config.playlistIntervalMs)
                    }
                }
                // Until the panel removes this device; then register again once paired anew.
                while (heartbeat()) delay(config.heartbeatIntervalMs)
                // Stops fetching for an unpaired device; the outer loop then retries registration
                // until the device is paired again.
                playlist.cancel()
            }
        }
    }

    private fun startUp() {
        // A non-blank value means an update was started before this process began and its outcome
        // is not yet verified.
        val from = config.pendingUpdateFrom
        if (from.isNotBlank()) {
            // Passes the running version name with the recorded values, then clears both so the
            // check runs only once per update.
            verifyPendingUpdateTask(Agent.metrics.appVersionName(), from, config.pendingUpdateSession)
            config.pendingUpdateFrom = ""
            config.pendingUpdateSession = ""
        }
        // Stored networks are decoded into ssid and password pairs before being handed to the
        // Wi-Fi controller.
        if (config.wifiNetworksJson.isNotBlank()) {
            wifi.provision(UsbProvisioner.decodeWifi(config.wifiNetworksJson).map { it.ssid to it.password })
        }
        // A missing file is skipped quietly; unreadable JSON or a parse error is logged and
        // startup carries on without a playlist.
        runCatching {
            if (playlistFile.exists()) {
                Agent.currentPlaylist = PlaylistParser
                    .parse(JSONObject(playlistFile.readText()), LoadLocalPlaylistUrlResolver(Agent.api))
                    .resolvingLocalPaths(LocalPathResolver)
                // Hands the saved playlist to the player straight away, before any network call.
                rebuildQueue()
            }
        }.onFailure { AppLog.w(TAG, "saved playlist unreadable: ${it.message}") }
    }

    /**
     * Never gives up: a failed attempt is shown on screen, then retried after RETRY_MS (5 s).
     */
    private suspend fun register() {
        while (true) {
            Agent.status.value = "registering…"
            try {
                Agent.api.register(Agent.metrics.hardwareInfo(Agent.fingerprint))
                Agent.status.value = "online"
                AppLog.i(TAG, "registered")
                return
            } catch (e: Exception) {
                showFailure(e)
            }
            delay(RETRY_MS)
        }
    }

    private fun showFailure(e: Exception) {
        // An IOException reads as being offline; any other failure, such as an HTTP refusal, shows
        // its message (the tests expect "error: HTTP 401").
        Agent.status.value = if (e is IOException) "offline — retrying…" else "error: ${e.message}"
        AppLog.w(TAG, "backend call failed: ${e.message}")
    }

    /** One heartbeat and what follows it; false once the panel removed this device. */
    private fun heartbeat(): Boolean {
        // A failed heartbeat returns true, so the loop keeps heartbeating at the normal interval
        // instead of registering again.
        val reply = try {
            Agent.api.heartbeat(config.playlistVersion, Agent.metrics.collect())
        } catch (e: Exception) {
            showFailure(e)
            return true
        }
        Agent.status.value = "online"
        // The reply is confirmed, with any failure ignored, then the key is cleared and the api
        // rebuilt, so later calls no longer use the old key.
        if (reply.optBoolean("unpaired")) {
            AppLog.i(TAG, "removed on the panel — unpairing")
            runCatching { Agent.api.confirmUnpaired() }
            config.apiKey = ""
            Agent.rebuildApi()
            // emit suspends and this method does not, so the UI event is sent from a new
            // coroutine.
            scope.launch { Agent.uiActions.emit(UiAction.Unpaired) }
            return false
        }
        // Commands run in the order given; entries that are not JSON objects are skipped.
        reply.optJSONArray("commands")?.let { cmds ->
            for (i in 0 until cmds.length()) cmds.optJSONObject(i)?.let { CommandHandler.execute(this, scope, it) }
        }
        // Settings, then the queued uploads, happen only after a heartbeat succeeded.
        reply.optJSONObject("config")?.let { applySettings(it) }
        sendQueued()
        return true
    }

    private fun applySettings(settings: JSONObject) {
        val o = settings.optString("screenOrientation")
        // Rotation is applied only when the value changes, so repeated heartbeats carrying the
        // same orientation do not rotate the screen again.
        if (o.isNotBlank() && o != config.orientation) {
            config.orientation = o
            Agent.orientation.value = o
            scope.launch { applyConfigRotate(o) }
        }
        // A blank timezone leaves the stored one in place.
        settings.optString("timezone").takeIf { it.isNotBlank() }?.let { config.timezone = it }
        // Kept as raw JSON text; applyPowerSchedule parses it on the next playlist pass.
        settings.optJSONArray("powerSchedule")?.let { config.powerScheduleJson = it.toString() }
    }

    /** Play logs, dirty media metadata and new app logs, each sent only when there are any. */
    private fun sendQueued() {
        // Each upload is wrapped on its own, so one failure does not stop the other two.
        runCatching {
            val logs = Agent.playlogQueue.batch()
            if (logs.length() > 0) {
                Agent.api.sendPlaylogBatch(logs)
                // Entries leave the queue only after the batch was sent, so a failed send keeps
                // them for the next heartbeat.
                Agent.playlogQueue.removeBatch(logs.length())
            }
        }.onFailure { AppLog.w(TAG, "play log upload failed: ${it.message}") }
        runCatching {
            val meta = Agent.metadataStore.dirtyBatch()
            if (meta.length() > 0) {
                Agent.api.syncMediaMetadata(meta)
                // Marks as synced exactly the mediaIds that were just sent.
                Agent.metadataStore.markSynced((0 until meta.length()).map { meta.getJSONObject(it).getString("mediaId") })
            }
        }.onFailure { AppLog.w(TAG, "metadata sync failed: ${it.message}") }
        runCatching {
            val appLogs = LogCollector.newSince()
            if (appLogs.length() > 0) Agent.api.sendStructuredLogs(appLogs)
        }.onFailure { AppLog.w(TAG, "log upload failed: ${it.message}") }
    }

    // ── Playlist and play queue ──────────────────────────────────────────────

    private fun syncPlaylist() {
        // On a failed fetch the current playlist and queue stay as they are.
        val data = try {
            Agent.api.getPlaylist(config.playlistVersion)
        } catch (e: Exception) {
            AppLog.w(TAG, "playlist fetch failed: ${e.message}")
            return
        }
        val version = data.optString("version")
        // An unchanged version is skipped only when a playlist is loaded; if the saved copy could
        // not be read, the same version is parsed again.
        if (version == config.playlistVersion && Agent.currentPlaylist != null) return
        AppLog.i(TAG, "new playlist version $version")
        // The parsed playlist is kept with its remote URLs for cache cleanup, and a copy with
        // local paths is used for playback.
        val parsed = PlaylistParser.parse(data, FetchPlaylistUrlResolver(Agent.api))
        val local = parsed.resolvingLocalPaths(DownloadedPathResolver)
        // The raw reply is saved for startUp; a failed write is ignored.
        runCatching { playlistFile.writeText(data.toString()) }
        Agent.currentPlaylist = local
        config.playlistVersion = version
        for (item in local.schedule.flatMap { it.items }) {
            // Relies on resolvingLocalPaths having set localPath on every item; the file's name
            // and size feed the media metadata.
            val f = File(item.localPath!!)
            Agent.metadataStore.updateInfo(item.mediaId, item.campaignId, f.name, item.duration, f.length())
        }
        // Cached media whose URL is no longer in the new playlist can be removed.
        Agent.cache.cleanupStale(parsed.schedule.flatMap { s -> s.items.map { it.mediaUrl } }.toSet())
    }

    private fun rebuildQueue() {
        val playlist = Agent.currentPlaylist ?: return
        // The playlist's own timezone takes precedence; the device setting applies only when that
        // is blank.
        val tz = playlist.timezone.ifBlank { config.timezone }
        val queue = itemsNow(playlist, Clock.isoDay(tz), Clock.hhmm(tz), Clock.isoDate(tz)).map {
            PlayableItem(it.localPath!!, it.duration, it.mediaId, it.campaignId, it.mediaUrl)
        }
        // The key is built from the ContentLoopKey of each item, joined with "|". If the same
        // items come back in the same order, the key matches and nothing is emitted, so the
        // player's loop is not restarted on every pass.
        val key = queue.joinToString("|", transform = ContentLoopKey)
        if (key == loopKey) return
        loopKey = key
        AppLog.i(TAG, "play queue: ${queue.size} item(s)")
        Agent.playQueue.value = queue
    }

    /** Empties the play queue; the next playlist pass rebuilds it. */
    fun invalidateQueue() {
        // Clearing the key makes the next rebuildQueue emit, even when the items are unchanged.
        loopKey = ""
        Agent.playQueue.value = emptyList()
    }

    private fun applyPowerSchedule() {
        // A blank setting, invalid JSON or an empty array leaves the display as it is.
        val json = config.powerScheduleJson.ifBlank { return }
        val slots = runCatching { JSONArray(json) }.getOrNull()?.takeIf { it.length() > 0 } ?: return
        val tz = config.timezone
        val on = PowerSchedule.shouldBeOn(slots, Clock.isoDay(tz), Clock.hhmm(tz))
        // Acts only on a change; scheduledOn starts as null, so the first decision is always
        // applied.
        if (on == scheduledOn) return
        scheduledOn = on
        // Schedule switches are not reported with an extra heartbeat.
        tvPower(on, report = false)
    }

    // ── Commands' own work ───────────────────────────────────────────────────

    fun rebootDevice() {
        // A real reboot needs root; without it, the lack of support is reported and only the agent
        // restarts.
        if (SystemAppInstaller.isRootAvailable()) {
            SystemAppInstaller.reboot()
            return
        }
        reportRebootUnsupported()
        restartAgent()
    }

    fun restartAgent() {
        // Fully qualified so it calls the package-level restartAgent, not this member of the same
        // name.
        scope.launch { com.welviren.agent.service.restartAgent() }
    }

    fun fetchLogs() {
        // Fully qualified for the same reason: the member has the same name as the package-level
        // function.
        scope.launch { com.welviren.agent.service.fetchLogs() }
    }

    fun updateAgent(url: String, sessionId: String) {
        scope.launch { updateAgentTask(scope, url, this@AgentService, sessionId) }
    }

    fun checkForUpdate() {
        // Only the URL of the pair findUpdate returns is used. A failed or empty check starts
        // nothing, and the update runs with an empty session id.
        scope.launch {
            runCatching { GithubUpdater(this@AgentService).findUpdate(config.updateRepo, config.updateToken) }
                .onFailure { AppLog.w(TAG, "update check failed: ${it.message}") }
                .getOrNull()
                ?.let { (url, _) -> ota.update(url, config.updateToken, "", CheckForUpdateReporter(scope)) }
        }
    }

    fun setWifi(ssid: String, password: String) {
        scope.launch {
            // Whether the new link counts depends on the backend reachability check; the tests
            // show a saved network enabled again when it fails.
            wifi.connectVerified(ssid, password, BackendReachabilityCheck(this@AgentService),
                WifiStatusReporter(scope, ssid), WifiProgressReporter(scope))
        }
    }

    fun scanWifi() {
        scope.launch {
            // Scan results are uploaded in a new coroutine; a failure is only logged.
            runCatching { Agent.api.sendWifiScan(wifi.scan()) }
                .onFailure { AppLog.w(TAG, "Wi-Fi scan upload failed: ${it.message}") }
        }
    }

    /** Switches the display; with [report] the panel hears the new state at once (a heartbeat). */
    fun tvPower(on: Boolean, report: Boolean) {
        // The controller returns the method it used; "software" means the black cover drawn by the
        // player, so a ScreenPower action is sent as well.
        val method = if (on) display.tvOn() else display.tvOff()
        Agent.tvPowerState = on
        Agent.displayPowerMethod = method
        if (method == "software") scope.launch { emitScreenPower(on) }
        // With report set, the panel learns the new state from an extra heartbeat instead of
        // waiting for the next one.
        if (report) scope.launch { heartbeat() }
    }

    /** The APK URL an UPDATE_AGENT manifest names, or null (reported FAILED) when there is none. */
    fun resolveApkFromManifest(url: String, report: (String, String) -> Unit): String? {
        // A relative apkUrl, such as "/update/agent.apk" in the tests, is made absolute by
        // fullUrl.
        return try {
            val apk = Agent.api.getJson(url).optString("apkUrl")
            if (apk.isBlank()) {
                report("FAILED", "the manifest names no apkUrl")
                null
            } else Agent.api.fullUrl(apk)
        } catch (e: Exception) {
            // Both a failed request and unreadable JSON end here, with the message logged and
            // reported.
            AppLog.e(TAG, "UPDATE_AGENT: manifest $url unreadable: ${e.message}")
            report("FAILED", "manifest unreadable: ${e.message}")
            null
        }
    }

    /** True when the app may draw over other apps or is device owner. */
    fun canReturnToScreen(): Boolean = Settings.canDrawOverlays(this) || Privileges.isDeviceOwner(this)

    /**
     * True only when Watchdog managed to launch the player.
     */
    fun bringPlayerBack(): Boolean = Watchdog.launchPlayer(this).isSuccess

    /** True when the backend answers at all. */
    fun verifyBackendReachable(): Boolean =
        runCatching { Agent.api.getPlaylist(config.playlistVersion) }.exceptionOrNull()
            .let { it == null || it is ApiException }

    companion object {
        private const val TAG = "AgentService"
        private const val CHANNEL_ID = "agent"
        private const val NOTIFICATION_ID = 1
        /**
         * Wait between registration attempts: five seconds.
         */
        private const val RETRY_MS = 5_000L

        /**
         * Starts the service in a way that also works from the background on newer Android
         * versions.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AgentService::class.java))
        }

        /**
         * Items of [playlist] to play now: the slot whose start–end holds [hhmm] (a start after the
         * end wraps past midnight), its items valid on [date] ([PlaylistItem.validFrom] /
         * [PlaylistItem.validUntil], compared on their date part) and [day] (1 = Monday … 7, none =
         * every day), highest priority first.
         */
        internal fun itemsNow(playlist: Playlist, day: Int, hhmm: String, date: String): List<PlaylistItem> {
            // Each slot is wrapped as a one-slot power schedule, so slot matching reuses
            // PowerSchedule's midnight-wrap logic; for example, a 22:00–06:00 slot holds "23:30".
            // The first slot that matches wins, and with no match the queue is empty.
            val slot = playlist.schedule.firstOrNull {
                PowerSchedule.shouldBeOn(JSONArray().put(JSONObject().put("start", it.start).put("end", it.end)), day, hhmm)
            } ?: return emptyList()
            // The first ten characters are compared as text, which orders yyyy-MM-dd dates
            // correctly. The sort keeps priority 5 ahead of 1, and items of equal priority keep
            // their playlist order.
            return slot.items.filter {
                (it.validFrom.isBlank() || it.validFrom.take(10) <= date) &&
                    (it.validUntil.isBlank() || date <= it.validUntil.take(10)) &&
                    (it.daysOfWeek.isEmpty() || day in it.daysOfWeek)
            }.sortedByDescending { it.priority }
        }
    }
}
