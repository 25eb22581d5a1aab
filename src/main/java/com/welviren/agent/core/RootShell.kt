package com.welviren.agent.core

import java.io.File

/**
 * Commands through the device's `su`. `su` is looked for only where Android keeps it, so on a
 * box without root (or a machine that is no Android box) every call answers null.
 */
object RootShell {
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sbin/su", "/vendor/bin/su", "/system/bin/failsafe/su",
    )

    private val su: String? by lazy { SU_PATHS.firstOrNull { File(it).canExecute() } }

    /** What [cmd] printed (stdout and stderr), or null when there is no root or it failed. */
    fun exec(cmd: String): String? {
        val path = su ?: return null
        return runCatching {
            val p = ProcessBuilder(path, "-c", cmd).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() == 0) out else null
        }.getOrNull()
    }

    /** The SSID of the current Wi-Fi link as the system reports it; null when unknown. */
    fun ssid(): String? {
        val out = exec("dumpsys wifi | grep -m 1 'mWifiInfo'") ?: return null
        val ssid = Regex("SSID: \"?([^\",]*)\"?,").find(out)?.groupValues?.get(1)?.trim()
        return ssid?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
    }
}
