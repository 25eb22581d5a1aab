package com.welviren.agent.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide shared services (singleton). Both the service and the activity
 * use the same instances; initialized once via init().
 */
object Agent {
    @Volatile private var initialized = false

    lateinit var config: Config; private set
    lateinit var fingerprint: String; private set
    lateinit var cache: MediaCache; private set
    lateinit var metrics: Metrics; private set
    lateinit var playlogQueue: PlayLogQueue; private set
    lateinit var metadataStore: MediaMetadataStore; private set
    lateinit var api: ApiClient; private set

    /** Items the player plays in order. Empty = no playable items. */
    val playQueue = MutableStateFlow<List<PlayableItem>>(emptyList())
    val playbackEnabled = MutableStateFlow(true)
    val orientation = MutableStateFlow("landscape")
    /** Last status text shown in the UI. */
    val status = MutableStateFlow("starting…")

    /** One-shot UI action events (no replay). */
    val uiActions = MutableSharedFlow<UiAction>(extraBufferCapacity = 8)
    val actions: SharedFlow<UiAction> = uiActions

    @Volatile var playerVisible: Boolean = false

    /** Last known display power state; null = unknown. */
    @Volatile var tvPowerState: Boolean? = null

    @Volatile var displayPowerMethod: String? = null

    @Volatile var currentPlaylist: Playlist? = null

    fun isReady() = initialized

    /** Whether the active network has internet capability (activeNetworkInfo below API 23); false on any error. */
    fun isOnline(): Boolean = runCatching {
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION") val active = cm.activeNetworkInfo
            active?.isConnected == true
        }
    }.getOrDefault(false)

    private var appContext: Context? = null

    /** Idempotent — SignageApp and BootReceiver may both call it. */
    fun init(context: Context) {
        if (initialized) return
        val app = context.applicationContext
        appContext = app
        config = Config(app)
        fingerprint = Fingerprint.get(app)
        val mediaDir = File(app.filesDir, "media").apply { mkdirs() }
        cache = MediaCache(mediaDir, config.maxCacheSizeMb)
        metrics = Metrics(app, mediaDir)
        playlogQueue = PlayLogQueue(File(app.filesDir, "playlog.json"))
        metadataStore = MediaMetadataStore(File(app.filesDir, "media_metadata.json"))
        api = ApiClient(config.apiUrl, config.apiKey, fingerprint)
        orientation.value = config.orientation
        initialized = true
    }

    /** Rebuilds the HTTP client with the current URL/key. */
    fun rebuildApi() {
        api = ApiClient(config.apiUrl, config.apiKey, fingerprint)
    }
}
