/*
 * Gathers device telemetry for an Android agent. collect() builds a short snapshot of CPU, memory,
 * disk and temperature plus state read from Agent, and hardwareInfo() builds a fuller record of
 * build properties, capability flags and network details. Each probe is wrapped in runCatching, so
 * a failing source only leaves its key out. The CPU probe blocks the caller for about 200 ms, and
 * the network probe makes a blocking HTTP call of up to 4 s. Temperature and CPU readability are
 * remembered in volatile fields across calls.
 */
package com.welviren.agent.core

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collecteur de métriques.
 *
 * cpuUsage depuis /proc/stat, memoryUsage via ActivityManager, diskUsage via StatFs,
 * température via les zones thermiques sysfs.
 */
class Metrics(private val context: Context, private val cacheDir: File) {

    // Cache du chemin thermique sysfs choisi au premier succès.
    @Volatile private var thermalFile: File? = null
    /**
     * Set before the first probe runs, so a probe that finds no readable zone is never retried and
     * temperature() returns null for the life of the object.
     */
    @Volatile private var thermalProbed = false
    /**
     * Cleared only when the very first /proc/stat read fails, and never set back, which disables
     * CPU sampling from then on.
     */
    @Volatile private var cpuReadable = true

    // Snapshot des métriques courantes (le CPU est échantillonné deux fois à 200 ms d'écart).
    fun collect(): JSONObject {
        val m = JSONObject()
        // A null result from a probe leaves its key out instead of writing null, so consumers must
        // treat each metric as optional.
        runCatching { cpuUsage()?.let { m.put("cpuUsage", it) } }
        runCatching { m.put("memoryUsage", memoryUsage()) }
        runCatching { temperature()?.let { m.put("temperature", it) } }
        runCatching { m.put("diskUsage", diskUsage()) }
        Agent.tvPowerState?.let { m.put("tvPower", it) }
        Agent.displayPowerMethod?.let { m.put("displayMethod", it) }
        m.put("agentVersion", appVersionName())
        m.put("platform", "android")
        // Written only when true, so the key is absent rather than false when the kiosk is
        // running.
        if (Agent.config.kioskPaused) m.put("kioskPaused", true)
        return m
    }

    /** Métadonnées matérielles. */
    fun hardwareInfo(fingerprint: String): JSONObject = JSONObject().apply {
        put("platform", "android")
        put("agentVersion", appVersionName())
        put("agentVersionCode", appVersionCode())
        put("androidVersion", Build.VERSION.RELEASE)
        put("sdkInt", Build.VERSION.SDK_INT)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("board", Build.BOARD)
        put("device", Build.DEVICE)
        put("fingerprint", fingerprint)
        runCatching {
            val mi = memInfo()
            put("mem_total", mi.totalMem)
            put("mem_available", mi.availMem)
        }
        runCatching {
            val stat = StatFs(cacheDir.absolutePath)
            put("disk_total", stat.totalBytes)
            put("disk_free", stat.availableBytes)
        }
        runCatching { temperature()?.let { put("cpu_temp", it) } }
        runCatching { networkInfo()?.let { put("network", it) } }
        // Capability flags.
        runCatching {
            put("systemApp", SystemAppInstaller.isSystemApp(context))
            put("root", SystemAppInstaller.isRootAvailable())
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            put("deviceOwner", dpm?.isDeviceOwnerApp(context.packageName) == true)
        }
        // Capacités d'allumage/coupure de l'écran. CEC toujours false.
        val displayMethod = Agent.displayPowerMethod
        put("displayPower", JSONObject().apply {
            put("method", displayMethod ?: "untested")
            // For example, a null method reports "untested" with available false, and "software"
            // also counts as unavailable.
            put("available", displayMethod != null && displayMethod != "software")
            put("cec", false)
        })
    }

    // ---------- Helpers ----------

    fun appVersionName(): String = runCatching {
        // Falls back to an empty string when the package info or its versionName is missing.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    private fun appVersionCode(): Long = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P). Older devices widen the int versionCode instead,
        // and any failure yields 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }.getOrDefault(0L)

    // IP publique / passerelle DHCP / SSID (repli sur RootShell si WifiInfo ne le donne pas) /
    // interfaces réseau.
    private fun networkInfo(): JSONObject? {
        val o = JSONObject()
        // The device model is used as the hostname, not a name from the network stack.
        o.put("hostname", Build.MODEL)

        // IP publique (ipify) — best effort : en cas d'échec, le champ reste absent.
        runCatching {
            // A client is built per call, and callTimeout caps the whole request at 4 s. A failure
            // or a non-2xx reply leaves publicIp absent.
            OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url("https://api.ipify.org").build())
                .execute().use { res -> if (res.isSuccessful) res.body?.string()?.trim()?.let { o.put("publicIp", it) } }
        }

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val dhcp = runCatching { wm?.dhcpInfo }.getOrNull()
        // A gateway of 0 means DHCP gave none, so the key is skipped.
        if (dhcp != null && dhcp.gateway != 0) o.put("gateway", leIntToIp(dhcp.gateway))

        // WifiInfo wraps the SSID in quotes and reports "<unknown ssid>" when it is not available,
        // and that case falls back to RootShell.ssid(). A null there means no interface gets an
        // ssid.
        val wifiSsid = wm?.connectionInfo?.ssid?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
            ?: RootShell.ssid()

        val interfaces = JSONArray()
        var defaultName: String? = null
        runCatching {
            val nifs = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in nifs) {
                // Loopback and down interfaces are dropped, so every entry written below has
                // status "up".
                if (nif.name == "lo" || !nif.isUp) continue
                val type = typeOf(nif.name)
                val entry = JSONObject().put("name", nif.name).put("type", type).put("status", if (nif.isUp) "up" else "down")
                // MAC, si l'interface en expose une non vide.
                nif.hardwareAddress?.takeIf { it.isNotEmpty() }
                    ?.joinToString(":") { "%02X".format(it) }?.let { entry.put("mac", it) }
                // Première adresse IPv4 + masque.
                for (ia in nif.interfaceAddresses) {
                    val a = ia.address
                    if (a is Inet4Address) {
                        entry.put("ip", a.hostAddress)
                        entry.put("cidr", ia.networkPrefixLength.toInt())
                        entry.put("subnetMask", cidrToMask(ia.networkPrefixLength.toInt()))
                        if (defaultName == null) defaultName = nif.name
                        break
                    }
                }
                // The same SSID is attached to every interface whose name classifies as wifi.
                if (type == "wifi" && wifiSsid != null) entry.put("ssid", wifiSsid)
                interfaces.put(entry)
            }
        }
        o.put("interfaces", interfaces)
        if (defaultName != null) o.put("defaultInterface", defaultName)

        // Niveau "primaire" au sommet, repris de l'interface par défaut, sinon de la première
        // interface active avec IP, sinon de la première interface.
        runCatching {
            // If defaultName is set, it is found by name. Otherwise no entry has an ip, so the
            // second branch finds nothing and the first entry is used.
            val primary = defaultName?.let { interfaces.firstFor(it) }
                ?: interfaces.firstWhere { it.optString("status") == "up" && it.optString("ip").isNotBlank() }
                ?: (if (interfaces.length() > 0) interfaces.getJSONObject(0) else null)
            primary?.let { p ->
                p.optString("ip").takeIf { it.isNotBlank() }?.let { o.put("primaryIp", it) }
                p.optString("mac").takeIf { it.isNotBlank() }?.let { o.put("primaryMac", it) }
                p.optString("subnetMask").takeIf { it.isNotBlank() }?.let { o.put("subnetMask", it) }
                p.optString("type").takeIf { it.isNotBlank() }?.let { o.put("connectionType", it) }
                p.optString("ssid").takeIf { it.isNotBlank() }?.let { o.put("wifiSsid", it) }
                // Reached only when defaultName was null, so the first interface's name becomes
                // the default.
                if (!o.has("defaultInterface")) o.put("defaultInterface", p.optString("name"))
            }
        }

        runCatching {
            val rssi = wm?.connectionInfo?.rssi ?: return@runCatching
            // 0 and values at or below -127 are treated as no signal and omitted.
            if (rssi != 0 && rssi > -127) o.put("wifiRssi", rssi)
        }

        // Null when there are no interfaces and no public IP, which makes hardwareInfo omit
        // "network" entirely.
        return if (interfaces.length() > 0 || o.has("publicIp")) o else null
    }

    private fun JSONArray.firstFor(name: String): JSONObject? {
        for (i in 0 until length()) getJSONObject(i).let { if (it.optString("name") == name) return it }
        return null
    }

    private fun JSONArray.firstWhere(pred: (JSONObject) -> Boolean): JSONObject? {
        for (i in 0 until length()) getJSONObject(i).let { if (pred(it)) return it }
        return null
    }

    /**
     * "eth" and "en" are checked before the wifi prefixes. For example, "enp2s0" gives ethernet,
     * "wlp3s0" gives wifi and "rmnet0" gives other.
     */
    private fun typeOf(name: String): String = when {
        name.startsWith("eth") || name.startsWith("en") -> "ethernet"
        name.startsWith("wlan") || name.startsWith("wl") -> "wifi"
        else -> "other"
    }

    /**
     * DhcpInfo stores the address with the first octet in the low byte, e.g. 0x0101A8C0 gives
     * 192.168.1.1.
     */
    private fun leIntToIp(v: Int): String =
        "${v and 0xff}.${(v shr 8) and 0xff}.${(v shr 16) and 0xff}.${(v shr 24) and 0xff}"

    private fun cidrToMask(cidr: Int): String {
        // Prefix 0 is special-cased because Kotlin masks an Int shift count to 5 bits, so -1 shl
        // 32 would stay -1. For example, 24 gives -1 shl 8 = 0xFFFFFF00, i.e. 255.255.255.0.
        val mask = if (cidr <= 0) 0 else (-1 shl (32 - cidr))
        return "${(mask ushr 24) and 0xff}.${(mask ushr 16) and 0xff}.${(mask ushr 8) and 0xff}.${mask and 0xff}"
    }

    private fun memInfo(): ActivityManager.MemoryInfo {
        // The unchecked cast throws if the service is missing, and every caller wraps this in
        // runCatching.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return mi
    }

    private fun memoryUsage(): Double {
        val mi = memInfo()
        if (mi.totalMem <= 0) return 0.0
        // For example, totalMem 4000 and availMem 1000 give 75.0.
        val used = (1.0 - mi.availMem.toDouble() / mi.totalMem) * 100.0
        return round2(used)
    }

    private fun diskUsage(): Double {
        val stat = StatFs(cacheDir.absolutePath)
        val total = stat.totalBytes.toDouble()
        if (total <= 0) return 0.0
        // availableBytes counts only space usable by the app, so blocks reserved for the system
        // count as used.
        return round2((1.0 - stat.availableBytes / total) * 100.0)
    }

    /**
     * %CPU depuis deux échantillons de /proc/stat espacés de 200 ms.
     * Lit la ligne agrégée "cpu  ..." : somme des 4 premières colonnes, idle = index 3.
     */
    private fun cpuUsage(): Double? {
        if (!cpuReadable) return null
        // A failure on the first read disables sampling permanently, while a failure on the second
        // read only skips this sample.
        val a = readCpuLine() ?: run { cpuReadable = false; return null }
        Thread.sleep(200)
        val b = readCpuLine() ?: return null
        val total = (b.first - a.first).toDouble()
        val idle = (b.second - a.second).toDouble()
        // The counters did not advance between samples, so no percentage can be derived.
        if (total <= 0) return null
        // For example, a total delta of 100 with an idle delta of 80 gives 20.0.
        return round2((1.0 - idle / total) * 100.0)
    }

    private fun readCpuLine(): Pair<Long, Long>? {
        val line = runCatching {
            // Only the first line is read, and it holds the aggregate counters for all cores.
            BufferedReader(InputStreamReader(FileInputStream(File("/proc/stat")), Charsets.UTF_8)).use { it.readLine() }
        }.getOrNull() ?: return null
        return runCatching {
            val parts = line.trim().split(Regex("\\s+"))
            // cpu user nice system idle iowait irq softirq steal ...
            if (parts.size < 5 || parts[0] != "cpu") return null
            // A non-numeric column throws NumberFormatException, which runCatching turns into
            // null.
            val nums = parts.drop(1).take(4).map { it.toLong() }
            // total = user+nice+system+idle ; idle = colonne 4 (index 3).
            val total = nums.sum()
            val idle = nums[3]
            total to idle
        }.getOrNull()
    }

    /**
     * Relevé thermique CPU via sysfs.
     *
     * Parcourt /sys/class/thermal/thermal_zone0..8/temp et retient la première zone
     * lisible (même si elle vaut 0).
     * Normalise : milli-°C si > 1000 → ÷ 1000 ; décidegrés si > 200 → ÷ 10.
     * Filtre la plage plausible [-40°C, 150°C]. Cache le chemin gagnant.
     */
    private fun temperature(): Double? {
        if (!thermalProbed) {
            thermalProbed = true
            for (i in 0..8) {
                val f = File("/sys/class/thermal/thermal_zone$i/temp")
                // A zone that is missing, unreadable or non-numeric is skipped without being
                // cached.
                val v = runCatching { f.readText().trim().toLong() }.getOrNull() ?: continue
                // Accepter la première zone lisible, même si 0.
                thermalFile = f
                // The file stays cached even if this first value converts to null because it is
                // out of range.
                return toCelsius(v)
            }
        }
        // Lire depuis le fichier mis en cache.
        val f = thermalFile ?: return null
        val raw = runCatching { f.readText().trim().toLong() }.getOrNull() ?: return null
        return toCelsius(raw)
    }

    private fun toCelsius(raw: Long): Double? {
        val c = when {
            // For example, 45000 gives 45.0, 450 gives 45.0 and 45 gives 45.0. An exact 1000 takes
            // the second branch and gives 100.0.
            raw > 1000L -> raw / 1000.0   // milli-°C
            raw > 200L  -> raw / 10.0     // décidegrés
            else        -> raw.toDouble()  // degrés entiers
        }
        // A value outside the range gives null, so collect and hardwareInfo omit the temperature
        // key.
        return if (c in -40.0..150.0) round2(c) else null
    }

    /**
     * Rounds half up to two decimals, e.g. 33.3333 gives 33.33.
     */
    private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0
}
