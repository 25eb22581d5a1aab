/*
 * Keeps downloaded media files on disk and tracks them in a JSON index of URL, path, campaign,
 * checksum, size and last access, stored in cache_index.json beside the files. download reuses a
 * cached file unless its recorded checksum and a newly supplied one disagree. Otherwise it streams
 * the body to a ".part" file, verifies it, renames it into place, records it and evicts the least
 * recently accessed entries past the size limit. The index is one shared in-memory JSONObject, and
 * every change to it is followed by saveIndex. The public methods that change it lock on the
 * instance.
 */
package com.welviren.agent.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * LRU-ish media blob cache with an index of cached files.
 * Files are stored under cacheDir/<sha-of-url>.<ext>, and
 * cache_index.json maintains size/age metadata for eviction.
 */
class MediaCache(private val cacheDir: File, private val maxSizeMb: Long) {

    private val indexFile = File(cacheDir, "cache_index.json")
    /**
     * Connect waits up to 10 s and each read up to 60 s, while a callTimeout of 0 puts no limit on
     * the whole transfer, so large files can take as long as data keeps arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    init {
        cacheDir.mkdirs()
    }

    // index structure: { sha(url) -> { url, path, campaignId, checksum, size, lastAccess } }
    private val index: JSONObject = if (indexFile.exists()) {
        // A missing, unreadable or malformed index starts the cache empty rather than failing
        // construction.
        runCatching { JSONObject(indexFile.readText()) }.getOrElse { JSONObject() }
    } else JSONObject()

    @Synchronized
    private fun saveIndex() {
        // Write failures are swallowed, so the in-memory index can run ahead of the file on disk.
        runCatching { indexFile.writeText(index.toString()) }
    }

    private fun keyFor(url: String): String = url.sha256()

    private fun fileFor(url: String): File {
        val ext = url.substringAfterLast('.', "mp4").substringBefore('?').take(5)
        return File(cacheDir, "${keyFor(url)}.${ext.ifBlank { "mp4" }}")
    }

    /**
     * Returns a file only when the URL is indexed and its recorded path still exists.
     */
    fun getLocalPath(url: String): File? {
        val entry = index.optJSONObject(keyFor(url)) ?: return null
        val f = File(entry.optString("path"))
        return if (f.exists()) f else null
    }

    /**
     * Download a media file with checksum verification. If a cached copy
     * matches, it's reused without re-downloading. If the cached copy exists
     * but checksum differs — re-download.
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun download(url: String, expectedChecksum: String?, campaignId: String?): File {
        val existing = getLocalPath(url)
        if (existing != null) {
            // Both sides are normalised, so "SHA256:ABCD" and "sha256:abcd" both become "abcd" and
            // match.
            val expected = expectedChecksum?.let { normalizeChecksum(it) }
            val recorded = index.optJSONObject(keyFor(url))?.optString("checksum")
                ?.takeIf { it.isNotBlank() }?.let { normalizeChecksum(it) }
            // Reuse unless both checksums are known and differ
            if (expected == null || recorded == null ||
                expected.equals(recorded, ignoreCase = true)) {
                touch(url)
                return existing
            }
            AppLog.i(TAG, "media changed on the server — re-downloading $url")
        }

        val target = fileFor(url)
        // The body is written to "<name>.part" and renamed only after verification, so a partial
        // or corrupt download never sits at the target name.
        val tmp = File(target.parentFile, target.name + ".part")
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("download HTTP ${resp.code} for $url")
            val body = resp.body ?: throw RuntimeException("empty body for $url")
            val input = body.byteStream()
            FileOutputStream(tmp).use { out ->
                input.copyTo(out, 65536)
            }
        }
        // With no expected checksum the file is accepted unverified, and an empty checksum is
        // recorded.
        if (!expectedChecksum.isNullOrBlank()) {
            val normalized = normalizeChecksum(expectedChecksum)
            val got = fileSha256(tmp)
            if (!got.equals(normalized, ignoreCase = true)) {
                tmp.delete()
                throw RuntimeException("checksum mismatch for $url (expected $normalized, got $got)")
            }
        }
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) throw RuntimeException("failed to finalize $target")
        val key = keyFor(url)
        index.put(key, JSONObject().apply {
            put("url", url)
            put("path", target.absolutePath)
            put("campaignId", campaignId ?: "")
            // The raw checksum is stored; it is normalised again whenever it is compared.
            put("checksum", expectedChecksum ?: "")
            put("size", target.length())
            put("lastAccess", System.currentTimeMillis())
        })
        saveIndex()
        // The new entry has the newest lastAccess, so the oldest entries are evicted first.
        enforceSizeLimit()
        AppLog.i(TAG, "cached ${target.name} (${target.length()} bytes) for campaign $campaignId")
        return target
    }

    @Throws(JSONException::class)
    private fun touch(url: String) {
        // Refreshing lastAccess moves this entry to the back of the eviction order.
        index.optJSONObject(keyFor(url))?.put("lastAccess", System.currentTimeMillis())
        saveIndex()
    }

    private fun enforceSizeLimit() {
        // For example, maxSizeMb 500 gives 524,288,000 bytes.
        val maxBytes = maxSizeMb * 1024L * 1024L
        // The total comes from the recorded "size" values, not from the current lengths of the
        // files.
        var total = index.keys().asSequence().toList().mapNotNull { k ->
            index.optJSONObject(k)?.let { k to it }
        }.sumOf { it.second.optLong("size") }
        if (total <= maxBytes) return
        // Sort oldest accessed first, evict until fits
        val candidates = index.keys().asSequence().toList()
            .mapNotNull { k -> index.optJSONObject(k)?.let { k to it } }
            .sortedBy { it.second.optLong("lastAccess") }
        for ((k, entry) in candidates) {
            if (total <= maxBytes) break
            val f = File(entry.optString("path"))
            val size = entry.optLong("size")
            if (f.exists()) f.delete()
            index.remove(k)
            total -= size
        }
        saveIndex()
    }

    @Synchronized
    fun clearAll(): Int {
        var n = 0
        // Keys are copied into a list first so that entries can be removed inside the loop.
        index.keys().asSequence().toList().forEach { k ->
            index.optJSONObject(k)?.optString("path").let { File(it ?: "") }
                .let { if (it.exists() && it.delete()) n++ }
            index.remove(k)
        }
        saveIndex()
        return n
    }

    /** Hard-delete all cached files tied to a campaign. */
    @Synchronized
    fun deleteByCampaign(campaignId: String): Int {
        var n = 0
        index.keys().asSequence().toList().forEach { k ->
            val e = index.optJSONObject(k) ?: return@forEach
            if (e.optString("campaignId") == campaignId) {
                val f = File(e.optString("path"))
                // The entry is removed even when its file is already gone, and only real deletions
                // are counted.
                if (f.exists() && f.delete()) n++
                index.remove(k)
            }
        }
        saveIndex()
        return n
    }

    @Synchronized
    fun deleteByUrl(url: String): Boolean {
        val k = keyFor(url)
        val e = index.optJSONObject(k) ?: return false
        val f = File(e.optString("path"))
        // Returns false when the file was already missing, though the index entry is still
        // removed.
        val ok = if (f.exists()) f.delete() else false
        index.remove(k)
        saveIndex()
        return ok
    }

    /** Remove cached files whose URLs are no longer in the active set. */
    @Synchronized
    fun cleanupStale(activeUrls: Set<String>) {
        // URLs are hashed so they can be compared with index keys; any key outside this set is
        // removed.
        val activeKeys = activeUrls.map { keyFor(it) }.toSet()
        index.keys().asSequence().toList().forEach { k ->
            if (k !in activeKeys) {
                val f = File(index.optJSONObject(k)?.optString("path") ?: "")
                if (f.exists()) f.delete()
                index.remove(k)
            }
        }
        saveIndex()
    }

    private fun String.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lower-case hex digits, giving 64 characters that also serve as the
        // file name stem.
        return md.digest(this.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun fileSha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // Reads 64 KiB at a time until read returns -1 at end of stream.
                val r = ins.read(buf); if (r <= 0) break; md.update(buf, 0, r)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "MediaCache"

        /** Normalise "sha256:abcd..." / "SHA256:abcd..." / bare hex into plain lower-case hex. */
        fun normalizeChecksum(raw: String): String {
            // substringAfter returns the whole string when there is no colon, so bare hex passes
            // through unchanged.
            val trimmed = raw.substringAfter(':').trim()
            return trimmed.lowercase(Locale.ROOT)
        }
    }
}
