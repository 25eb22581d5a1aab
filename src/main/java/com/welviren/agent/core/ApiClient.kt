package com.welviren.agent.core

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-kliens a signage backend device API-jához. */
class ApiClient(
    baseUrl: String,
    private val apiKey: String,
    private val fingerprint: String,
) {
    private val base = baseUrl.trimEnd('/')
    // Scheme, host and non-default port of the base URL; the base itself if it can't be parsed.
    val origin: String = base.toHttpUrlOrNull()?.let { u ->
        "${u.scheme}://${u.host}" + when {
            u.port == -1 -> ""
            u.scheme == "https" && u.port == 443 -> ""
            u.scheme == "http" && u.port == 80 -> ""
            else -> ":${u.port}"
        }
    } ?: base

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun newRequest(path: String) = Request.Builder()
        .url(base + path)
        .header("X-API-Key", apiKey)
        .header("X-Device-Fingerprint", fingerprint)
        .header("Content-Type", "application/json")

    private fun exec(request: Request): JSONObject {
        client.newCall(request).execute().use { resp ->
            // TimeSync: a szerver Date fejlécének átadása.
            TimeSync.onServerDate(resp.header("Date"))
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, body)
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    /** POST /devices/register — apiKey, fingerprint, hardwareInfo. */
    fun register(hardwareInfo: JSONObject): JSONObject {
        val body = JSONObject()
            .put("apiKey", apiKey)
            .put("fingerprint", fingerprint)
            .put("hardwareInfo", hardwareInfo)
        return exec(newRequest("/devices/register").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/heartbeat — currentPlaylistVersion + metrics. */
    fun heartbeat(playlistVersion: String, metrics: JSONObject): JSONObject {
        val body = JSONObject()
            .put("currentPlaylistVersion", playlistVersion)
            .put("metrics", metrics)
        return exec(newRequest("/devices/heartbeat").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** GET /playlist — a nem üres aktuális verzió query-paraméterként megy. */
    fun getPlaylist(currentVersion: String): JSONObject {
        val path = if (currentVersion.isNotBlank()) "/playlist?version=$currentVersion" else "/playlist"
        return exec(newRequest(path).get().build())
    }

    /**
     * GET of an absolute (or base-relative) URL with the device headers (API key + fingerprint),
     * without the Content-Type header.
     */
    fun getJson(url: String): JSONObject {
        val abs = fullUrl(url)
        val req = Request.Builder().url(abs).get()
            .header("X-API-Key", apiKey)
            .header("X-Device-Fingerprint", fingerprint)
            .build()
        return exec(req)
    }

    /** POST /playlist/playlog/batch — {logs:[…]}. */
    fun sendPlaylogBatch(logs: JSONArray): JSONObject {
        val body = JSONObject().put("logs", logs)
        return exec(newRequest("/playlist/playlog/batch").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/logs/structured — {logs:[…]}. */
    fun sendStructuredLogs(logs: JSONArray): JSONObject {
        val body = JSONObject().put("logs", logs)
        return exec(newRequest("/devices/logs/structured").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/wifi-scan-result — { networks: […] }. */
    fun sendWifiScan(networks: JSONArray): JSONObject {
        val body = JSONObject().put("networks", networks)
        return exec(newRequest("/devices/wifi-scan-result").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/wifi-status — status, ssid, message (max. 300 karakter) és UTC időbélyeg. */
    fun reportWifiStatus(status: String, ssid: String, message: String): JSONObject {
        val body = JSONObject()
            .put("status", status)
            .put("ssid", ssid)
            .put("message", message.take(300))
            .put("timestamp", utcNow())
        return exec(newRequest("/devices/wifi-status").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/progress — kind, stage, message (max. 200 karakter). */
    fun reportProgress(kind: String, stage: String, message: String): JSONObject {
        val body = JSONObject()
            .put("kind", kind)
            .put("stage", stage)
            .put("message", message.take(200))
        return exec(newRequest("/devices/progress").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** UTC ISO időbélyeg a helyi órából (ezredmásodperc helyén fix .000). */
    private fun utcNow(): String {
        val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", java.util.Locale.US)
        f.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return f.format(java.util.Date())
    }

    /** POST /devices/command-result — action, status; commandId és message csak ha nem üres. */
    fun reportCommandResult(commandId: String, action: String, status: String, message: String): JSONObject {
        val body = JSONObject()
            .put("action", action)
            .put("status", status)
        if (commandId.isNotBlank()) body.put("commandId", commandId)
        if (message.isNotBlank()) body.put("message", message)
        return exec(newRequest("/devices/command-result").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /devices/unpaired — üres JSON törzzsel. */
    fun confirmUnpaired(): JSONObject =
        exec(newRequest("/devices/unpaired").post("{}".toRequestBody(jsonMedia)).build())

    /** POST /deploy/report — status, message; sessionId csak ha nem üres. */
    fun reportDeploy(status: String, message: String, sessionId: String = ""): JSONObject {
        val body = JSONObject()
            .put("status", status)
            .put("message", message)
        if (sessionId.isNotBlank()) body.put("sessionId", sessionId)
        return exec(newRequest("/deploy/report").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    /** POST /sync/media-metadata/batch — { metadata: […] }. */
    fun syncMediaMetadata(metadata: JSONArray): JSONObject {
        val body = JSONObject().put("metadata", metadata)
        return exec(newRequest("/sync/media-metadata/batch").post(body.toString().toRequestBody(jsonMedia)).build())
    }

    // Resolves a relative path against the base URL; blank and absolute http(s) URLs pass through.
    fun fullUrl(url: String): String =
        if (url.isBlank() || url.startsWith("http://") || url.startsWith("https://")) url
        else base + (if (base.endsWith("/")) "" else "/") + url.trimStart('/')
}
