package com.welviren.agent

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.PlayableItem
import com.welviren.agent.core.Privileges
import com.welviren.agent.core.RootShell
import com.welviren.agent.core.SystemAppInstaller
import com.welviren.agent.core.UiAction
import com.welviren.agent.core.UsbProvisioner
import com.welviren.agent.databinding.ActivityMainBinding
import com.welviren.agent.service.AgentService
import com.welviren.agent.ui.PairingActivity
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // ── ExoPlayer ────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    private var playerErrors = 0

    // ── State ────────────────────────────────────────────────────────────────
    private var showingIdle = false
    private var queue: List<PlayableItem> = emptyList()
    private var enabled = true

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init() here so Agent.config is readable BEFORE setContentView (the
        // pairing-vs-player routing below needs it).
        Agent.init(this)

        // ── Routing (before any UI) ──────────────────────────────────────
        // A USB provisioning profile configures the agent before we ever
        // fall back to the pairing screen.
        if (!Agent.config.isConfigured) {
            val provisioned = UsbProvisioner.scan(this)
            if (provisioned != null) {
                Agent.config.apiUrl = provisioned.apiUrl
                Agent.config.apiKey = provisioned.apiKey
                // A null from the profile keeps the stored repo/token instead of clearing it.
                provisioned.updateRepo?.let { Agent.config.updateRepo = it }
                provisioned.updateToken?.let { Agent.config.updateToken = it }
                // An empty wifi list leaves stored networks untouched.
                if (provisioned.wifi.isNotEmpty()) {
                    Agent.config.wifiNetworksJson =
                        UsbProvisioner.encodeWifi(provisioned.wifi)
                }
                // apiUrl/apiKey just changed, so the API client is rebuilt to pick them up.
                Agent.rebuildApi()
            } else {
                // Not configured and nothing on the stick: go to pairing.
                startActivity(Intent(this, PairingActivity::class.java))
                finish()
                // Returning here skips all UI setup, so binding is never initialised. Finishing
                // inside onCreate goes straight to onDestroy, which only touches player, still
                // null.
                return
            }
        }

        // ── UI ───────────────────────────────────────────────────────────
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyOrientation(Agent.orientation.value)
        enterImmersive()

        // Permissions first, then the background service — the agent must be
        // reachable even while a video plays.
        requestStartupPermissions()
        showVersionSplash()
        AgentService.start(this)

        // ── Player ───────────────────────────────────────────────────────
        setupPlayer()

        // ── Collect state flows ──────────────────────────────────────────
        observeState()

        // Root-route promotion: if we aren't a system app yet and the device is
        // rooted, install as a system app and reboot.
        maybePromoteToSystemApp()

        // Setup escape hatch: the on-screen button, or a long-press on the
        // screen, opens the pairing screen.
        binding.setupButton.setOnClickListener { openSetup() }
        binding.root.setOnLongClickListener { openSetup(); true }
        binding.playerView.setOnLongClickListener { openSetup(); true }
    }

    /** Show the on-screen setup button (if [show]) or hide it. */
    private fun showSetupButton(show: Boolean) {
        val isShown = binding.setupButton.visibility == View.VISIBLE
        // No-op when unchanged, so a status emission doesn't re-request focus every time.
        if (show == isShown) return
        binding.setupButton.visibility = if (show) View.VISIBLE else View.GONE
        if (show) binding.setupButton.requestFocus() else binding.setupButton.clearFocus()
    }

    override fun onResume() {
        super.onResume()
        // Visible only between onResume and onPause.
        Agent.playerVisible = true
    }

    override fun onPause() {
        Agent.playerVisible = false
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Track the press so a long BACK reaches onKeyLongPress below.
            event.startTracking()
            // A short BACK is consumed and does nothing, so the player can't be closed by
            // accident; only a long press opens setup.
            return true
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> {
                openSetup()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSetup()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The tracked short BACK ends here, or the default onKeyUp would call onBackPressed and
        // close the player.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyUp(keyCode, event)
    }

    /** Grant what the privileged route allows, then prompt for the runtime
     *  permissions still missing. */
    private fun requestStartupPermissions() {
        Privileges.grantWhatWeCan(this).let {
            if (it.route != "none") AppLog.i("Player", "permissions taken via ${it.route}")
        }
        val wanted = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            // From API 33 this permission no longer covers media reads, so it is only requested up
            // to 32.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        val missing = wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return
        AppLog.i("Player", "requesting ${missing.size} startup permission(s)")
        // A failure here is only logged; startup continues without the permissions.
        runCatching { ActivityCompat.requestPermissions(this, missing.toTypedArray(), RC_STARTUP_PERMS) }
            .onFailure { AppLog.w("Player", "permission request failed: ${it.message}") }
    }

    private fun openSetup() {
        AppLog.i("Player", "opening the pairing screen from the player (operator request)")
        startActivity(Intent(this, PairingActivity::class.java))
    }

    /**
     * One-time "who is this" splash: version, device id, wifi, ip.
     *
     * Shown immediately with the facts we already have (version + fingerprint),
     * then the wifi/ip line is filled in asynchronously. Unknown values show a
     * dash. Fades out after a few seconds so it never hides a real ad.
     */
    private fun showVersionSplash() {
        val ver = runCatching {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "?"
        binding.versionSplashText.text = "v$ver"
        binding.versionSplashSub.text = "device ${Agent.fingerprint.take(8)}"
        binding.versionSplash.visibility = View.VISIBLE
        binding.versionSplash.alpha = 1f

        // Fill in the wifi line without ever blocking the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // Root shell first, then WifiManager, then a dash.
            val ssid = RootShell.ssid() ?: currentSsidViaApi() ?: "—"
            val ip = firstIpv4() ?: "—"
            val line = "device ${Agent.fingerprint.take(8)}   ·   wifi $ssid   ·   ip $ip"
            withContext(Dispatchers.Main) { binding.versionSplashSub.text = line }
        }

        // Keep it briefly (give the async SSID time to land), then gently vanish.
        lifecycleScope.launch {
            // Tied to lifecycleScope, so it is cancelled if the activity is destroyed first.
            delay(6000)
            binding.versionSplash.animate().alpha(0f).setDuration(400).withEndAction {
                binding.versionSplash.visibility = View.GONE
            }.start()
        }
    }

    /** Best-effort SSID via the WifiManager API. */
    private fun currentSsidViaApi(): String? = runCatching {
        @Suppress("DEPRECATION")
        val wm = getSystemService(WIFI_SERVICE) as WifiManager
        // WifiManager wraps the SSID in quotes and reports "<unknown ssid>" when it can't tell,
        // e.g. without location permission.
        val s = wm.connectionInfo?.ssid?.trim('"')
        if (s.isNullOrBlank() || s == "<unknown ssid>") null else s
    }.getOrNull()

    /** First IPv4 address on an up, non-loopback interface. */
    private fun firstIpv4(): String? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull()?.hostAddress
    }.getOrNull()

    /**
     * If we're not yet installed as a system app and the device is rooted,
     * install as one and reboot. Skipped once the promotion is recorded done.
     *
     * On a non-rooted device nothing is installed; a one-time notice explains
     * that OTA updates will ask for a confirm.
     */
    private fun maybePromoteToSystemApp() {
        // Once latched, the installer is never consulted again on later starts.
        if (Agent.config.systemPromoteDone) return
        lifecycleScope.launch(Dispatchers.IO) {
            when (SystemAppInstaller.ensure(this@MainActivity)) {
                SystemAppInstaller.Result.ALREADY_SYSTEM -> {
                    Agent.config.systemPromoteDone = true
                }
                SystemAppInstaller.Result.INSTALLED_REBOOT -> {
                    // Mark done BEFORE rebooting so the next boot doesn't loop back.
                    Agent.config.systemPromoteDone = true
                    toastOnMain("Root found — installed as system app. Rebooting to enable silent updates…")
                    // Gives the long toast time to be read before the reboot.
                    delay(3000)
                    SystemAppInstaller.reboot()
                }
                SystemAppInstaller.Result.FAILED -> {
                    toastOnMain("Root present but system install failed — staying as a normal app.")
                }
                SystemAppInstaller.Result.NOT_ROOTED -> {
                    // Not latched as done, so a later root is picked up on a
                    // following start; the notice itself is shown only once.
                    if (!Agent.config.rootNotifyDone) {
                        // Latched before showing, so a restart mid-toast doesn't show it twice.
                        Agent.config.rootNotifyDone = true
                        toastOnMain("Device is not rooted — running as a normal app; OTA updates will ask for a one-tap confirm.")
                    }
                }
            }
        }
    }

    private suspend fun toastOnMain(msg: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun setupPlayer() {
        val p = ExoPlayer.Builder(this).build()
        player = p
        binding.playerView.player = p
        // No on-screen transport controls.
        binding.playerView.useController = false

        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Player index and queue index line up only while the queue is loaded. During the
                // default ad the queue is empty, so getOrNull yields null and those plays are
                // never logged. Repeat-all wraps fire this too, so each loop logs again.
                queue.getOrNull(p.currentMediaItemIndex)?.let {
                    Agent.playlogQueue.logPlay(it)
                    Agent.metadataStore.recordPlay(it.mediaId, it.campaignId)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                AppLog.e(TAG, "player error (${error.errorCodeName}) — recovering", error)
                playerErrors++
                if (playerErrors >= MAX_ERRORS_BEFORE_SKIP && queue.size > 1) {
                    playerErrors = 0
                    runCatching { p.seekToNextMediaItem() }
                }
                runCatching {
                    p.prepare()
                    // Recovery keeps the paused state: a screen paused by the panel stays paused
                    // after an error.
                    p.playWhenReady = enabled
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) playerErrors = 0
            }
        })

        startPlaybackWatchdog(p)
    }

    /**
     * A player can stay "ready" yet frozen, with no error ever raised (so the
     * onPlayerError recovery above never fires). If the position doesn't move
     * for STALL_LIMIT_MS while playback is expected, stop and re-prepare.
     */
    private fun startPlaybackWatchdog(p: ExoPlayer) {
        lifecycleScope.launch {
            var lastPos = -1L
            var stalledFor = 0
            while (true) {
                delay(STALL_CHECK_MS)
                // Only watched while real queue content should be advancing. The default ad plays
                // while showingIdle is true, so it is never checked here.
                val expect = enabled && queue.isNotEmpty() && !showingIdle &&
                        p.playWhenReady
                // Reset so time spent paused or idle never counts toward a stall.
                if (!expect) { lastPos = -1L; stalledFor = 0; continue }
                val pos = runCatching { p.currentPosition }.getOrDefault(-1L)
                // lastPos starts at -1, so the first sample after a reset can never count as
                // stalled.
                if (pos == lastPos) {
                    stalledFor += 1
                    // Each equal sample adds one step: 6 equal samples × 5000 ms = 30000 ms
                    // triggers a restart.
                    if (stalledFor * STALL_CHECK_MS >= STALL_LIMIT_MS) {
                        stalledFor = 0
                        AppLog.w(TAG, "playback stalled ${STALL_LIMIT_MS / 1000}s at ${pos}ms — restarting player")
                        Agent.status.value = "player stalled — restarting"
                        runCatching {
                            p.stop()
                            p.prepare()
                            // expect already required playWhenReady, so this restores the state
                            // the stall interrupted.
                            p.playWhenReady = true
                        }.onFailure { AppLog.e(TAG, "stall recovery failed", it) }
                    }
                } else {
                    stalledFor = 0
                }
                lastPos = pos
            }
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collectors run only while STARTED and are relaunched on each return to the
            // foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { Agent.playQueue.collect { onQueueChanged(it) } }

                launch {
                    Agent.playbackEnabled.collect { on ->
                        enabled = on
                        if (on) resume() else pause()
                    }
                }

                launch {
                    Agent.status.collect { s ->
                        binding.statusOverlay.text = statusWithBuild(s)
                        // Surface the hidden setup button only while idle AND
                        // the status looks stuck (retrying/offline/registering/
                        // error).
                        val pairable = showingIdle &&
                            listOf("retry", "offline", "register", "error")
                                .any { s.contains(it, ignoreCase = true) }
                        showSetupButton(pairable)
                    }
                }

                launch {
                    Agent.actions.collect { action ->
                        when (action) {
                            is UiAction.Rotate -> applyOrientation(action.orientation)
                            is UiAction.ScreenPower -> {
                                binding.screenOffOverlay.visibility =
                                    if (action.screenOff) View.VISIBLE else View.GONE
                            }
                            is UiAction.Restart -> recreate()
                            is UiAction.Unpaired -> {
                                AppLog.i(TAG, "device removed from the panel — returning to pairing")
                                startActivity(
                                    Intent(this@MainActivity, PairingActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                )
                                finish()
                            }
                            is UiAction.ReleaseScreen -> {
                                AppLog.i(TAG, "released the screen on the panel's instruction")
                                finish()
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    // ── Queue management ─────────────────────────────────────────────────────

    private fun mediaItemFor(item: PlayableItem): MediaItem {
        val uri = Uri.fromFile(File(item.localPath))
        // Zero or negative plays the whole file. Otherwise, e.g. durationSec 15 clips the item at
        // 15000 ms.
        return if (item.durationSec <= 0) {
            MediaItem.fromUri(uri)
        } else {
            // A positive durationSec caps how long the item plays.
            MediaItem.Builder()
                .setUri(uri)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setEndPositionMs(item.durationSec * 1000L)
                        .build()
                )
                .build()
        }
    }

    private fun onQueueChanged(items: List<PlayableItem>) {
        val p = player ?: return

        if (items.isNotEmpty()) {
            showingIdle = false
            hideIdleBranding()
            showSetupButton(false)  // media is playing — hide the setup button
            // Items are matched by path and duration, so a changed durationSec rebuilds the
            // playlist with the new clip end.
            val newIds = items.map { it.localPath to it.durationSec }
            val oldIds = queue.map { it.localPath to it.durationSec }
            // Same (path, duration) list and a loaded player: only the queue reference is swapped,
            // so an identical re-emit doesn't restart the item on screen. Other fields, such as
            // mediaId or campaignId, still come from the new list for play logging.
            if (newIds == oldIds && p.mediaItemCount > 0) {
                queue = items
                return
            }
            queue = items
            binding.statusOverlay.visibility = View.GONE
            p.setMediaItems(items.map { mediaItemFor(it) })
            p.repeatMode = Player.REPEAT_MODE_ALL
            p.prepare()
            p.playWhenReady = enabled
            return
        }

        queue = items
        // Entered once per empty spell: repeated empty emissions don't restart the default ad or
        // rewrite the overlay.
        if (showingIdle) return
        showingIdle = true

        val defaultAd = File(filesDir, "default_ad.mp4")
        if (defaultAd.exists()) {
            hideIdleBranding()
            binding.statusOverlay.visibility = View.GONE
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(defaultAd)))
            p.repeatMode = Player.REPEAT_MODE_ALL
            p.prepare()
            // Hidden to the watchdog, which requires a non-empty queue; a panel pause holds it too.
            p.playWhenReady = enabled
        } else {
            // Stop and clear, or the last frame of the old content would stay on screen behind the
            // idle logo.
            p.stop()
            p.clearMediaItems()
            // Nothing to fill this slot: show the status and the idle logo.
            binding.statusOverlay.visibility = View.VISIBLE
            binding.statusOverlay.text = statusWithBuild(
                Agent.status.value + " · idle (no content in this slot)"
            )
            showIdleBranding()
        }
    }

    /** Show the idle logo and start its slow drift. */
    private fun showIdleBranding() {
        val logo = binding.idleBranding
        if (logo.visibility == View.VISIBLE) return
        logo.visibility = View.VISIBLE
        // Drops any running animation so two drift chains never run at once.
        logo.animate().cancel()
        driftIdleBranding()
    }

    private fun driftIdleBranding() {
        val logo = binding.idleBranding
        if (logo.visibility != View.VISIBLE) return
        // Drift to a random nearby offset; at the end pick a fresh target and
        // keep walking.
        val dx = kotlin.random.Random.nextInt(-10, 11).toFloat()
        val dy = kotlin.random.Random.nextInt(-10, 11).toFloat()
        logo.animate()
            .translationX(dx)
            .translationY(dy)
            .setDuration(45_000)
            .withEndAction { driftIdleBranding() }
            .start()
    }

    private fun hideIdleBranding() {
        val logo = binding.idleBranding
        if (logo.visibility == View.GONE) return
        logo.animate().cancel()
        // Reset so the next showIdleBranding starts from the centre.
        logo.translationX = 0f
        logo.translationY = 0f
        logo.visibility = View.GONE
    }

    private fun pause() { player?.playWhenReady = false }
    private fun resume() { if (queue.isNotEmpty() || showingIdle) player?.playWhenReady = true }

    private fun statusWithBuild(status: String): String {
        val version = Agent.metrics.appVersionName()
        // A blank version drops the "v… · " prefix entirely.
        if (version.isBlank()) return status
        return "v$version · $status"
    }

    // ── Orientation ──────────────────────────────────────────────────────────

    private fun applyOrientation(orientation: String) {
        // Any unrecognised value falls back to landscape.
        requestedOrientation = when (orientation) {
            "portrait_inverted"  -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            "landscape_inverted" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            "portrait"           -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else                 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    // ── Immersive fullscreen ─────────────────────────────────────────────────

    private fun enterImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Window focus changes can clear the immersive flags, so they are reapplied on every
        // regain.
        if (hasFocus) enterImmersive()
    }

    override fun onDestroy() {
        // Releases the decoder; player is nulled so onQueueChanged returns early afterwards.
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Player"

        // consecutive player errors before we force-skip the current item
        // (a corrupt file otherwise wedges the loop on the same error forever)
        private const val MAX_ERRORS_BEFORE_SKIP = 3

        // Playback watchdog: how often we sample the position, and how long
        // with no forward movement counts as a freeze (see
        // startPlaybackWatchdog).
        private const val STALL_CHECK_MS = 5000L
        private const val STALL_LIMIT_MS = 30_000L

        private const val RC_STARTUP_PERMS = 9001
    }
}
