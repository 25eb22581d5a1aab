package com.welviren.agent.hw

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import androidx.core.content.ContextCompat
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.RootShell
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Limited WiFi control via the WifiManager. The agent provisions its own networks, scans nearby
 * SSIDs, and can add/connect a given SSID. Everything is best-effort because addNetwork/enableNetwork
 * need a system/privileged app on modern Android.
 */
class WifiController(private val context: Context) {

    /**
     * Fetched from the application context on each access, so no Activity context is retained.
     */
    private val wifi: WifiManager
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Scan nearby networks. Fires a scan and waits for its results broadcast before reading, and
     * reports every SSID seen — open (no password) networks included.
     */
    fun scan(): JSONArray = try {
        buildScanJson(scanFresh())
    } catch (e: Exception) {
        AppLog.e(TAG, "SCAN_WIFI error: ${e.message}"); JSONArray()
    }

    /** Register for the scan-results broadcast, kick a scan, and block (bounded) until it arrives. */
    private fun scanFresh(timeoutMs: Long = 10_000): List<ScanResult> {
        val app = context.applicationContext
        // Counted down once by the first results broadcast; later broadcasts have no effect.
        val done = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { done.countDown() }
        }
        // The receiver is registered before startScan() so a results broadcast arriving quickly
        // cannot be missed.
        ContextCompat.registerReceiver(
            app, receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            // If the request was accepted, wait for the results broadcast; if startScan() was
            // throttled or failed, don't wait at all — just read what the last scan cached.
            if (wifi.startScan()) {
                if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                    AppLog.w(TAG, "SCAN_WIFI: results broadcast timed out after ${timeoutMs}ms — using cache")
                }
            } else {
                AppLog.w(TAG, "startScan() throttled/failed — using last cached results")
            }
        } finally {
            // Runs on every path, including a timeout or a throwing startScan(), so the receiver
            // never outlives the call.
            runCatching { app.unregisterReceiver(receiver) }
        }
        @Suppress("DEPRECATION")
        return wifi.scanResults ?: emptyList()
    }

    private fun buildScanJson(results: List<ScanResult>): JSONArray {
        val arr = JSONArray()
        val seen = HashSet<String>()
        // Sorting strongest-first before de-duplicating means the entry kept for an SSID seen on
        // several access points is the one with the best signal.
        results.sortedByDescending { it.level }.forEach { r ->
            val ssid = r.SSID?.trim().orEmpty()
            if (ssid.isEmpty() || !seen.add(ssid)) return@forEach          // de-dup by SSID
            val sec = securityOf(r.capabilities)
            arr.put(JSONObject().apply {
                put("ssid", ssid)
                // level is in dBm; adding 100 and clamping gives a 0–100 figure, e.g. -45 dBm →
                // 55, -110 dBm → 0.
                put("signal", (r.level + 100).coerceIn(0, 100))
                put("security", sec)                                       // blank = open network
            })
        }
        AppLog.i(TAG, "SCAN_WIFI: ${arr.length()} networks found")
        return arr
    }

    /**
     * CONNECT to [ssid] by adding it as a configured network and enabling it. The link itself is
     * verified by the caller (connectVerified).
     */
    fun connect(ssid: String, password: String): Boolean {
        if (ssid.isBlank()) { AppLog.e(TAG, "SET_WIFI rejected: SSID missing"); return false }
        AppLog.i(TAG, "WiFi change requested → '$ssid'")
        return try {
            val conf = WifiConfiguration().apply {
                // WifiConfiguration expects a text SSID and passphrase wrapped in double quotes.
                SSID = "\"$ssid\""
                if (password.isBlank()) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                else preSharedKey = "\"$password\""
            }
            val netId = @Suppress("DEPRECATION") wifi.addNetwork(conf)
            // addNetwork() reports failure as -1 rather than throwing.
            if (netId == -1) {
                AppLog.w(TAG, "SET_WIFI: addNetwork failed (needs system/privileged app on this Android)")
                false
            } else {
                wifi.disconnect()
                // Short-circuits, so reconnect() runs only when enableNetwork() accepted the
                // network; either refusal returns false.
                val ok = wifi.enableNetwork(netId, true) && wifi.reconnect()
                // A refusal leaves the link dropped above: reconnect to the network we were on.
                if (!ok) wifi.reconnect()
                AppLog.i(TAG, "SET_WIFI: association ${if (ok) "started" else "rejected"} for '$ssid'")
                ok
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "SET_WIFI error for '$ssid': ${e.message}"); false
        }
    }

    /**
     * Save the provisioning networks by adding each as a configured network and enabling it
     * (without forcing a switch), then reconnecting if any was saved. On Android Q and newer they are
     * also registered as Wi-Fi network suggestions.
     *
     * @param networks SSID → password pairs (empty password = open network).
     */
    fun provision(networks: List<Pair<String, String>>) {
        // Nothing to save, and no suggestions are removed or added.
        if (networks.isEmpty()) return
        @Suppress("DEPRECATION") val mgr = wifi
        var saved = 0
        // Each network has its own try, so one rejected entry does not stop the rest from being
        // saved.
        networks.forEach { (ssid, password) ->
            try {
                val conf = WifiConfiguration().apply {
                    SSID = "\"$ssid\""
                    if (password.isBlank()) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    else preSharedKey = "\"$password\""
                }
                val netId = mgr.addNetwork(conf)
                if (netId != -1) {
                    // false saves the network as a candidate without forcing a switch away from
                    // the current link.
                    mgr.enableNetwork(netId, false)
                    saved++
                    AppLog.i(TAG, "saved Wi-Fi '$ssid'")
                }
            } catch (e: Exception) {
                AppLog.w(TAG, "addNetwork '$ssid' failed: ${e.message}")
            }
        }
        // Only reconnects when at least one network was accepted; a failure here is ignored.
        if (saved > 0) runCatching { mgr.reconnect() }

        // Also register the networks as Wi-Fi suggestions. Fully wrapped so a failure here never
        // affects the configured networks saved above. removeNetworkSuggestions first so a
        // re-provision replaces rather than duplicates the suggestions already held for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val suggestions = networks.map { (ssid, password) ->
                    WifiNetworkSuggestion.Builder().setSsid(ssid).apply {
                        // With no passphrase set the suggestion describes an open network,
                        // matching the blank-password rule above.
                        if (password.isNotBlank()) setWpa2Passphrase(password)
                    }.build()
                }
                mgr.removeNetworkSuggestions(suggestions)
                val status = mgr.addNetworkSuggestions(suggestions)
                AppLog.i(TAG, "Wi-Fi suggestions add status=$status for ${networks.size} network(s)")
            } catch (e: Exception) {
                AppLog.w(TAG, "Wi-Fi suggestions failed: ${e.message}")
            }
        }
    }

    /** The network we're currently on; falls back to the shell if WifiManager doesn't know. */
    fun currentSsid(): String? = try {
        @Suppress("DEPRECATION")
        wifi.connectionInfo?.ssid?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
    } catch (e: Exception) { null }
        // no usable read → fall back to shell
        ?: RootShell.ssid()

    /** Is [ssid] actually in range right now? If we can't see it, connecting can only fail. */
    fun ssidVisible(ssid: String): Boolean {
        try {
            val nearby = scanFresh()
            if (nearby.isEmpty()) {
                // Either the radio is genuinely dark or the scan was throttled away. Assume it's
                // visible and let the join + connectivity probe get the final say — a false
                // "not visible" kills a provisioning that would have worked.
                AppLog.w(TAG, "ssidVisible: scan returned no results (throttled?) — allowing the attempt")
                // Only an empty result list is treated as inconclusive; a non-empty list without
                // the SSID still returns false.
                return true
            }
            // Exact, case-sensitive match against the trimmed scan SSID; ssid itself is not
            // trimmed.
            return nearby.any { (it.SSID ?: "").trim() == ssid }
        } catch (e: Exception) {
            AppLog.w(TAG, "ssidVisible check failed: ${e.message} — allowing the attempt")
            return true
        }
    }

    /**
     * High-level provisioning with SAFE FALLBACK: connect to [ssid] only if it is actually in range,
     * then verify the backend is reachable. If it isn't, revert to the previously-saved network.
     *
     * [verify] is a callback that returns true once the backend is reachable over the new link.
     * [report] receives the status (CONNECTING / SUCCESS / FAILED / REVERTED) and a human message;
     * [progress] receives intermediate stages.
     * Returns true only when the network was applied AND kept.
     */
    fun connectVerified(
        ssid: String,
        password: String,
        verify: () -> Boolean,
        report: (status: String, message: String) -> Unit = { _, _ -> },
        progress: (state: String, message: String) -> Unit = { _, _ -> },
    ): Boolean {
        if (ssid.isBlank()) { AppLog.e(TAG, "SET_WIFI rejected: SSID missing"); report("FAILED", "SSID is missing"); return false }
        // Captured before any change so the log can name the network that was active before the
        // switch.
        val previous = currentSsid()
        report("CONNECTING", "")
        // Refuse the join if the SSID isn't broadcasting here, without touching the current link.
        if (!ssidVisible(ssid)) {
            AppLog.w(TAG, "SET_WIFI: '$ssid' not in range — refusing without touching the current link")
            report("FAILED", "'$ssid' was not found in range. Check the name, or that the network is broadcasting.")
            return false
        }
        if (!connect(ssid, password)) {
            report("FAILED", "Could not start the connection to '$ssid'")
            return false
        }
        // Blocks the calling thread for 6 s on top of up to 10 s in ssidVisible(), so this must
        // not run on the main thread.
        Thread.sleep(6000)   // let the new link establish + DHCP before probing
        progress("verifying", "Joined '$ssid' — checking the server is reachable…")
        return if (verify()) {
            AppLog.i(TAG, "SET_WIFI ok → '$ssid'")
            report("SUCCESS", "Connected and backend reachable")
            true
        } else {
            AppLog.w(TAG, "SET_WIFI: '$ssid' unreachable — reverting (was '${previous ?: "?"}')")
            revertToSaved(ssid, previous)
            report("REVERTED", "Joined '$ssid' but the server was unreachable — restored the previous network")
            false
        }
    }

    /**
     * Best-effort: set [ssid] aside (unless it was the [previous] network) and enable the other saved
     * networks again, then disconnect and reconnect so a saved network is picked again.
     */
    private fun revertToSaved(ssid: String, previous: String?) {
        try {
            @Suppress("DEPRECATION")
            wifi.configuredNetworks?.forEach {
                if (it.SSID == "\"$ssid\"" && ssid != previous) wifi.disableNetwork(it.networkId)
                else wifi.enableNetwork(it.networkId, false)
            }
            @Suppress("DEPRECATION")
            wifi.disconnect()
            @Suppress("DEPRECATION")
            wifi.reconnect()
        } catch (e: Exception) { AppLog.w(TAG, "revert failed: ${e.message}") }
    }

    /**
     * Order matters: "WPA2" and "WPA3" both contain "WPA", so the strongest label is tested first
     * and a capabilities string listing several protocols gets the highest one.
     */
    private fun securityOf(caps: String): String = when {
        caps.contains("WPA3") -> "WPA3"
        caps.contains("WPA2") -> "WPA2"
        caps.contains("WPA")  -> "WPA"
        caps.contains("WEP")  -> "WEP"
        else -> ""                                                          // open network
    }

    companion object { private const val TAG = "WifiController" }
}
