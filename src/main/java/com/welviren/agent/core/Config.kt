/*
 * Wraps a private SharedPreferences file in typed properties. Each property returns an empty,
 * false or fixed default when unset and writes through the androidx edit helper, which applies
 * asynchronously. The heartbeat, playlist poll and cache sizes are constants and are not stored.
 * Some setters trim input before saving, and isConfigured derives readiness from the saved API URL
 * and key.
 */
package com.welviren.agent.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persistent config in SharedPreferences, plus fixed defaults:
 * heartbeat 3s, playlist poll 3s, cache 2GB.
 */
class Config(context: Context) {
    /**
     * Every property reads and writes this one "signage" file, so values survive restarts.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("signage", Context.MODE_PRIVATE)

    /**
     * Intervals are in milliseconds: 3 * 1000 = 3000 ms.
     */
    val heartbeatIntervalMs = 3 * 1000L
    val playlistIntervalMs = 3 * 1000L
    /**
     * Cache limit in megabytes; 2048 MB is the 2GB noted above.
     */
    val maxCacheSizeMb = 2048L

    var apiUrl: String
        get() = prefs.getString(K_API_URL, "") ?: ""
        set(v) = prefs.edit { putString(K_API_URL, v.trim().trimEnd('/')) }

    var apiKey: String
        get() = prefs.getString(K_API_KEY, "") ?: ""
        set(v) = prefs.edit { putString(K_API_KEY, v.trim()) }

    /**
     * Stored exactly as given, with no trimming; reads return an empty string until it is first
     * set.
     */
    var playlistVersion: String
        get() = prefs.getString(K_PLAYLIST_VERSION, "") ?: ""
        set(v) = prefs.edit { putString(K_PLAYLIST_VERSION, v) }

    /**
     * Also stored without trimming, and empty when unset.
     */
    var pendingUpdateFrom: String
        get() = prefs.getString(K_PENDING_UPDATE, "") ?: ""
        set(v) = prefs.edit { putString(K_PENDING_UPDATE, v) }

    /** Session of a pending update; empty = none. */
    var pendingUpdateSession: String
        get() = prefs.getString(K_PENDING_SESSION, "") ?: ""
        set(v) = prefs.edit { putString(K_PENDING_SESSION, v) }

    /**
     * Reads false when never written.
     */
    var kioskPaused: Boolean
        get() = prefs.getBoolean(K_KIOSK_PAUSED, false)
        set(v) = prefs.edit { putBoolean(K_KIOSK_PAUSED, v) }

    /** Defaults to "landscape". */
    var orientation: String
        get() = prefs.getString(K_ORIENTATION, "landscape") ?: "landscape"
        set(v) = prefs.edit { putString(K_ORIENTATION, v) }

    /** Timezone id; empty = unset. */
    var timezone: String
        get() = prefs.getString(K_TIMEZONE, "") ?: ""
        set(v) = prefs.edit { putString(K_TIMEZONE, v) }

    /** Power schedule as JSON; empty = none. */
    var powerScheduleJson: String
        get() = prefs.getString(K_POWER_SCHEDULE, "") ?: ""
        set(v) = prefs.edit { putString(K_POWER_SCHEDULE, v) }

    /** owner/repo for OTA self-updates. */
    var updateRepo: String
        get() = prefs.getString(K_UPDATE_REPO, DEFAULT_UPDATE_REPO) ?: DEFAULT_UPDATE_REPO
        set(v) = prefs.edit { putString(K_UPDATE_REPO, v.trim()) }

    /** Token for the update repo; empty = none. */
    var updateToken: String
        get() = prefs.getString(K_UPDATE_TOKEN, "") ?: ""
        set(v) = prefs.edit { putString(K_UPDATE_TOKEN, v.trim()) }

    /** Wi-Fi networks as JSON. */
    var wifiNetworksJson: String
        get() = prefs.getString(K_WIFI, "") ?: ""
        set(v) = prefs.edit { putString(K_WIFI, v) }

    /** One-shot flag: the system promotion already ran. */
    var systemPromoteDone: Boolean
        get() = prefs.getBoolean(K_SYS_PROMOTE, false)
        set(v) = prefs.edit { putBoolean(K_SYS_PROMOTE, v) }

    /** One-shot flag: the root notification was already posted. */
    var rootNotifyDone: Boolean
        get() = prefs.getBoolean(K_ROOT_NOTIFY, false)
        set(v) = prefs.edit { putBoolean(K_ROOT_NOTIFY, v) }

    /**
     * True only when both the saved URL and key are non-blank; either one missing or
     * whitespace-only makes it false.
     */
    val isConfigured: Boolean get() = apiUrl.isNotBlank() && apiKey.isNotBlank()

    /**
     * Preference keys; renaming one orphans any value saved under the old key.
     */
    companion object {
        private const val K_API_URL = "api_url"
        private const val K_API_KEY = "api_key"
        private const val K_PLAYLIST_VERSION = "playlist_version"
        private const val K_PENDING_UPDATE = "pending_update_from"
        private const val K_PENDING_SESSION = "pending_update_session"
        private const val K_KIOSK_PAUSED = "kiosk_paused"
        private const val K_ORIENTATION = "orientation"
        private const val K_TIMEZONE = "timezone"
        private const val K_POWER_SCHEDULE = "power_schedule"

        private const val K_UPDATE_REPO = "update_repo"

        private const val K_UPDATE_TOKEN = "update_token"
        private const val K_WIFI = "wifi_networks"
        private const val K_SYS_PROMOTE = "system_promote_done"
        private const val K_ROOT_NOTIFY = "root_notify_done"
        // Returned by updateRepo only while no repo has been stored.
        private const val DEFAULT_UPDATE_REPO = "example-owner/example-repo"
    }
}
