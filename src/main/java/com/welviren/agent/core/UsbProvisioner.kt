package com.welviren.agent.core

import android.content.Context
import android.os.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the "first-boot" configuration from two places:
 *
 *  1. A sidecar text/JSON file on a USB stick or shared storage:
 *     `signage.txt` / `signage.env` / `signage.json` / `signage-install.txt`.
 *  2. A cfg APK whose file NAME carries `signage-cfg-<base64url json>.apk`.
 *
 * Both forms carry `{apiUrl, apiKey, [updateRepo], [updateToken], [wifi:[]]}`.
 * First match wins; any failure silently falls through.
 *
 *   UsbProvisioner.scan(this)?.let { p ->
 *       // save apiUrl/apiKey, push WiFi creds, etc.
 *   }
 *
 * When nothing is staged, [scan] returns null.
 */
object UsbProvisioner {
    private const val TAG = "UsbProvisioner"

    /** filenames we probe at the root of any candidate storage location */
    private val FILE_NAMES = listOf("signage.txt", "signage.env", "signage.json", "signage-install.txt")

    /** Filename prefix that triggers form-2 (cfg encoded in APK name). */
    const val APK_CONFIG_PREFIX = "signage-cfg-"

    /** apiUrl + apiKey are the pair a device can't run without. Everything else is optional. */
    data class Provisioning(
        val apiUrl: String,
        val apiKey: String,
        val updateRepo: String? = null,
        val updateToken: String? = null,
        val wifi: List<WifiCred> = emptyList(),
    )

    data class WifiCred(val ssid: String, val password: String)

    /**
     * Search storage roots for a provisioning file or a cfg APK name. The
     * directory walk is bounded (depth ≤ 4, at most 400 directories per volume).
     */
    fun scan(context: Context): Provisioning? {
        // Roots come in this order:
        //   1. USB / removable mounts (/storage/*, /mnt/media_rw/*, /mnt/usb/*),
        //      directories holding an APK first. Here we look BOTH for a
        //      signage.* sidecar AND for a signage-cfg-*.apk name.
        //   2. App's own external files dir, external storage + its Download
        //      folder, and the app's files dir (candidateRoots fallback list).
        for (root in candidateRoots(context)) {
            for (name in FILE_NAMES) {
                val f = File(root, name)
                if (f.isFile && f.canRead()) {
                    runCatching { parse(f.readText()) }.getOrNull()?.let { p ->
                        AppLog.i(TAG, "provisioning found: ${f.absolutePath} -> ${p.apiUrl}")
                        return p
                    }
                }
            }
            // Form 2: scan for signage-cfg-*.apk. We never need to read the APK
            // file itself (just the name), so directory listing is enough.
            runCatching {
                root.listFiles { f ->
                    f.isFile && f.name.startsWith(APK_CONFIG_PREFIX, ignoreCase = true)
                }
            }.getOrNull()?.forEach { f ->
                parseApkFileName(f.name)?.let { p ->
                    AppLog.i(TAG, "provisioning found in file name: ${f.name} -> ${p.apiUrl}")
                    return p
                }
            }
        }
        AppLog.i(TAG, "no provisioning file found on USB / shared storage")
        return null
    }

    /**
     * Parse a signage-cfg-<base64url>.apk filename into a Provisioning.
     * Returns null on any structural problem.
     *
     * Format: `signage-cfg-<base64url(json)>.apk`
     *   json: `{"apiUrl":"…", "apiKey":"…", ...}`  (same keys parse takes)
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun parseApkFileName(fileName: String): Provisioning? {
        if (!fileName.startsWith(APK_CONFIG_PREFIX, ignoreCase = true)) return null
        if (!fileName.endsWith(".apk", ignoreCase = true)) return null
        val token = fileName
            .substring(APK_CONFIG_PREFIX.length, fileName.length - 4)
            .takeIf { it.isNotBlank() } ?: return null
        val decoded = Base64Url.decode(token) ?: return null
        return runCatching { parse(decoded.toString(Charsets.UTF_8)) }.getOrNull()
    }

    /** Encode apiUrl/apiKey into a cfg APK filename. */
    @Throws(JSONException::class)
    fun encodeApkFileName(apiUrl: String, apiKey: String): String {
        val json = JSONObject().put("apiUrl", apiUrl).put("apiKey", apiKey).toString()
        val token = Base64Url.encode(json.toByteArray(Charsets.UTF_8))
        return "$APK_CONFIG_PREFIX$token.apk"
    }

    /**
     * Candidate storage roots. Order is important: directories under removable
     * volumes that already hold a `.apk` file rank first, then the other
     * directories on those volumes, then the device-local fallbacks.
     */
    private fun candidateRoots(context: Context): List<File> {
        // Walk each volume with a depth and directory cap so a huge storage
        // tree can't stall the scan.
        val apkDirs = LinkedHashSet<File>()
        val otherDirs = LinkedHashSet<File>()

        val volumes = buildList {
            for (base in listOf("/storage", "/mnt/media_rw", "/mnt/usb")) {
                File(base).listFiles()?.forEach { vol ->
                    if (vol.isDirectory && vol.name !in setOf("emulated", "self")) add(vol)
                }
            }
        }
        for (vol in volumes) {
            walkDirs(vol, maxDepth = 4, maxDirs = 400) { dir ->
                val hasApk = runCatching {
                    dir.listFiles { f -> f.isFile && f.name.endsWith(".apk", ignoreCase = true) }
                        ?.isNotEmpty() == true
                }.getOrDefault(false)
                if (hasApk) apkDirs.add(dir) else otherDirs.add(dir)
            }
        }

        // Device-local roots so e.g. signage.json in Download/ still counts
        // even without any USB volume.
        val fallbacks = LinkedHashSet<File>()
        context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { fallbacks.add(it) }
        Environment.getExternalStorageDirectory()?.let { root ->
            fallbacks.add(root)
            fallbacks.add(File(root, "Download"))
        }
        context.filesDir?.let { fallbacks.add(it) }

        return (apkDirs + otherDirs + fallbacks).toList()
    }

    /**
     * Breadth-first walker bounded by [maxDepth] levels below [root] and
     * [maxDirs] total directories visited (across all branches). Hidden
     * directories are skipped.
     */
    private fun walkDirs(root: File, maxDepth: Int, maxDirs: Int, visit: (File) -> Unit) {
        if (!root.isDirectory) return
        val queue = ArrayDeque<Pair<File, Int>>().apply { add(root to 0) }
        var seen = 0
        while (queue.isNotEmpty() && seen < maxDirs) {
            val (dir, depth) = queue.removeFirst()
            visit(dir)
            seen += 1
            if (depth < maxDepth) {
                runCatching {
                    dir.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
                }.getOrNull()?.forEach { queue.add(it to depth + 1) }
            }
        }
    }

    /** Single non-multiline value: first KEY=value line anywhere in the file. */
    private fun parseEnv(text: String, name: String): String? {
        val m = Regex("(?m)^\\s*${name}\\s*=\\s*(.+?)\\s*$")
            .find(text) ?: return null
        return m.groupValues[1].trim()
    }

    /**
     * WIFI_SSID + WIFI_PASSWORD, WIFI1_SSID + WIFI1_PASSWORD, …   Parsed
     * in a dedicated pass because parseEnv reads exactly one line.  Entries
     * with empty SSID are dropped; missing password defaults to "".
     */
    private fun parseEnvWifi(text: String): List<WifiCred> {
        val out = mutableListOf<WifiCred>()
        // Iterate in file order so the user's intended priority is preserved.
        Regex("(?m)^\\s*WIFI(\\d*)_SSID\\s*=\\s*(.+?)\\s*$").findAll(text).forEach { m ->
            val ssid = m.groupValues[2].trim(); if (ssid.isBlank()) return@forEach
            val slot = m.groupValues[1]   // "" or digits
            val pwKey = "WIFI${slot}_PASSWORD"
            val pw = parseEnv(text, pwKey) ?: ""
            out += WifiCred(ssid, pw)
        }
        return out
    }

    /**
     * Try to read `{apiUrl, apiKey}` from env-style text, then from JSON.
     * Returns null when neither format yields a valid pair.
     */
    internal fun parse(text: String): Provisioning? {
        // Env first.
        val envU = parseEnv(text, "API_URL")
        val envK = parseEnv(text, "DEVICE_API_KEY")
        if (!envU.isNullOrBlank() && !envK.isNullOrBlank()) {
            return Provisioning(
                apiUrl = envU, apiKey = envK,
                updateRepo = parseEnv(text, "GITHUB_REPO"),
                updateToken = parseEnv(text, "GITHUB_TOKEN"),
                wifi = parseEnvWifi(text),
            )
        }
        // Then JSON. Malformed JSON throws and is caught by runCatching here.
        return runCatching {
            val o = JSONObject(text)
            val u = o.optString("apiUrl").ifBlank { o.optString("api_url") }
            val k = o.optString("apiKey").ifBlank { o.optString("device_api_key") }
            if (u.isBlank() || k.isBlank()) return@runCatching null
            val wifi = buildList {
                o.optJSONArray("wifi")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val w = arr.optJSONObject(i) ?: continue
                        val ssid = w.optString("ssid"); if (ssid.isBlank()) continue
                        add(WifiCred(ssid, w.optString("password")))
                    }
                }
            }
            Provisioning(
                apiUrl = u.trim(), apiKey = k.trim(),
                updateRepo = o.optString("updateRepo").takeIf { it.isNotBlank() },
                updateToken = o.optString("updateToken").takeIf { it.isNotBlank() },
                wifi = wifi,
            )
        }.getOrNull()
    }

    /** Serialise the wifi list to a JSON array string. */
    fun encodeWifi(list: List<WifiCred>): String {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("ssid", it.ssid).put("password", it.password)) }
        return arr.toString()
    }

    fun decodeWifi(json: String): List<WifiCred> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).map { idx ->
            val o = a.getJSONObject(idx)
            WifiCred(o.optString("ssid"), o.optString("password"))
        }
    }.getOrDefault(emptyList())
}
