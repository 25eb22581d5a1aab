// Stand-in for the signage backend (a server that commands devices, not to be had here): the device
// API that core/ApiClient.kt and core/PairingClient.kt call, on loopback, on the JDK's HTTP server.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves `/api/v1/…` from [dataDir]: `playlist.json` (its media URLs relative, their checksums
 * and the version computed from the files) and every file below the folder (media, an update
 * manifest, an APK). Pairing accepts [pairCode] alone; [apiKey] may be given at start (a box
 * provisioned with it) or is issued by pairing. Admin routes, for a person or a test:
 * `POST /admin/command` {action, params} queues a command, `POST /admin/settings` sets the
 * heartbeat's config, `POST /admin/unpair` removes the device, `GET /admin/posts` lists what the
 * agent posted.
 */
class StubBackend(
    private val dataDir: File,
    private val pairCode: String,
    @Volatile var apiKey: String? = null,
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val commands = mutableListOf<JSONObject>()
    private val posts = JSONArray()
    @Volatile var settings = JSONObject()
    @Volatile var unpaired = false
    private var nextId = 1

    val url: String get() = "http://127.0.0.1:${server.address.port}$API"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, JSONObject().put("message", e.toString()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun queueCommand(action: String, params: JSONObject = JSONObject()) {
        commands.add(JSONObject().put("id", "cmd-${nextId++}").put("action", action).put("params", params))
    }

    /** The bodies the agent posted to [path] (below /api/v1), oldest first. */
    @Synchronized
    fun posts(path: String): List<JSONObject> = (0 until posts.length()).map { posts.getJSONObject(it) }
        .filter { it.getString("path") == path }.map { it.getJSONObject("body") }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        val post = ex.requestMethod == "POST"
        when {
            path == "/admin/command" -> queueCommand(json.getString("action"), json.optJSONObject("params") ?: JSONObject())
            path == "/admin/settings" -> settings = json
            path == "/admin/unpair" -> unpaired = true
            path == "/admin/posts" -> return send(ex, 200, JSONObject().put("posts", posts))
            path == "$API/devices/pair" -> return pair(ex, json)
            !path.startsWith(API) -> return send(ex, 404, JSONObject().put("message", "no route $path"))
            // Media and update files go to whoever asks (MediaCache sends no key).
            !post && path != "$API/playlist" -> return file(ex, path.removePrefix(API))
            ex.requestHeaders.getFirst("X-API-Key") != apiKey || apiKey == null ->
                return send(ex, 401, JSONObject().put("message", "unknown device key"))
            post -> {
                val route = path.removePrefix(API)
                posts.put(JSONObject().put("path", route).put("body", json))
                if (route == "/devices/heartbeat") return send(ex, 200, heartbeatReply())
                if (route == "/devices/unpaired") { apiKey = null; unpaired = false }
            }
            else -> return send(ex, 200, playlist())
        }
        send(ex, 200, JSONObject().put("ok", true))
    }

    private fun pair(ex: HttpExchange, json: JSONObject) {
        if (json.optString("code") != pairCode) {
            return send(ex, 400, JSONObject().put("message", "This code is not valid. Check the code on the panel."))
        }
        val key = UUID.randomUUID().toString()
        apiKey = key
        unpaired = false
        posts.put(JSONObject().put("path", "/devices/pair").put("body", json))
        send(ex, 200, JSONObject().put("apiKey", key).put("deviceId", json.optString("fingerprint").take(8))
            .put("name", "Screen ${json.optString("fingerprint").take(4)}")
            .put("timezone", settings.optString("timezone"))
            .put("screenOrientation", settings.optString("screenOrientation")))
    }

    private fun heartbeatReply(): JSONObject {
        if (unpaired) return JSONObject().put("unpaired", true)
        val reply = JSONObject().put("commands", JSONArray(commands)).put("config", settings)
        commands.clear()
        return reply
    }

    /** playlist.json with each local media file's checksum filled in; the version follows the content. */
    private fun playlist(): JSONObject {
        val source = File(dataDir, "playlist.json")
        val playlist = if (source.exists()) JSONObject(source.readText()) else JSONObject().put("schedule", JSONArray())
        val schedule = playlist.getJSONArray("schedule")
        for (i in 0 until schedule.length()) {
            val items = schedule.getJSONObject(i).optJSONArray("items") ?: continue
            for (j in 0 until items.length()) {
                val item = items.getJSONObject(j)
                val media = File(dataDir, item.optString("mediaUrl").trimStart('/'))
                if (media.isFile) item.put("checksum", "sha256:" + sha256(media.readBytes()))
            }
        }
        playlist.remove("version")
        return playlist.put("version", sha256(playlist.toString().toByteArray()).take(12))
    }

    private fun file(ex: HttpExchange, path: String) {
        val f = File(dataDir, path.trimStart('/')).canonicalFile
        if (!f.isFile || !f.path.startsWith(dataDir.canonicalPath + File.separator)) {
            return send(ex, 404, JSONObject().put("message", "no file $path"))
        }
        val bytes = f.readBytes()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val API = "/api/v1"
    }
}
