package com.welviren.agent.core

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Checks a GitHub repo's latest Release for a newer APK.
 *
 * The release tag is compared against the installed app versionName. If
 * newer, a download URL is returned: the API asset URL when a token is
 * configured, the plain browser_download_url otherwise.
 */
class GithubUpdater(private val context: Context) {

    private val TAG = "GithubUpdater"
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun currentVersionName(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    } catch (_: Exception) {
        "0"
    }

    /**
     * @return Pair(downloadUrl, tag) of the latest release if it is newer than
     *   the installed version, else null. downloadUrl points at a .apk asset.
     */
    fun findUpdate(repo: String, token: String): Pair<String, String>? {
        if (repo.isBlank()) return null
        val url = "https://api.github.com/repos/$repo/releases/latest"
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.github+json")
        if (token.isNotBlank()) req.header("Authorization", "Bearer $token")

        http.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                val hint = if (resp.code == 404 || resp.code == 403) " (private repo? set an update token)" else ""
                AppLog.w(TAG, "release check HTTP ${resp.code}$hint")
                return null
            }
            val root = JSONObject(resp.body?.string() ?: "")
            val release = parseLatestRelease(root) ?: return null

            val current = currentVersionName()
            if (!isNewer(current, release.tag)) {
                AppLog.i(TAG, "up to date ($current → ${release.tag})")
                return null
            }

            AppLog.i(TAG, "update available: $current → ${release.tag}")
            val downloadUrl = if (token.isNotBlank()) release.apkApiUrl else release.apkDownloadUrl
            return downloadUrl to release.tag
        }
    }

    data class Release(val tag: String, val apkDownloadUrl: String, val apkApiUrl: String)

    companion object {
        fun parseLatestRelease(json: JSONObject): Release? {
            val tag = json.optString("tag_name").ifBlank { return null }
            val assets = json.optJSONArray("assets") ?: return null
            for (i in 0 until assets.length()) {
                val a = assets.optJSONObject(i) ?: continue
                val name = a.optString("name")
                if (!name.endsWith(".apk", ignoreCase = true)) continue
                return Release(
                    tag = tag,
                    apkDownloadUrl = a.optString("browser_download_url"),
                    apkApiUrl = a.optString("url"),
                )
            }
            return null
        }

        /** True when candidate > current, comparing numeric segments. */
        fun isNewer(current: String, candidate: String): Boolean = compareVersions(candidate, current) > 0

        fun compareVersions(a: String, b: String): Int {
            val pa = versionParts(a)
            val pb = versionParts(b)
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }

        // Numeric segments of a version string ("v0.6.39", "0.6.38+ga8d7bef"); non-numeric segments are skipped.
        private fun versionParts(v: String): List<Int> =
            v.trim().trimStart('v', 'V').split('.', '-', '+').mapNotNull { it.toIntOrNull() }
    }
}
