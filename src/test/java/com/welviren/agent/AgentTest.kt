package com.welviren.agent

import android.app.Application
import android.content.Intent
import android.os.Looper
import backend.StubBackend
import com.welviren.agent.core.Agent
import com.welviren.agent.service.AgentService
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Each test starts from a fresh box (Agent re-initialised for this test's application) with the
 * backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AgentTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var backend: StubBackend
    lateinit var data: File
    private val services = mutableListOf<ServiceController<AgentService>>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun freshBox() {
        // The idle logo drifts forever; frames then come only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        Agent::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Agent, false)
        Agent.playQueue.value = emptyList()
        Agent.currentPlaylist = null
        Agent.init(app)
        data = tmp.newFolder("data")
        backend = StubBackend(data, CODE).start()
        Agent.config.apiUrl = backend.url
    }

    @After fun stopAll() {
        services.forEach { it.destroy() }
        backend.stop()
    }

    /** A box that holds its key, as after pairing. */
    fun configure() {
        backend.apiKey = KEY
        Agent.config.apiKey = KEY
        Agent.rebuildApi()
    }

    fun item(name: String, priority: Int, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("campaignId", "c-$name").put("mediaId", "m-$name").put("mediaUrl", "/media/$name.mp4")
            .put("duration", 7).put("priority", priority).apply(extra)

    /** A playlist of one all-day slot holding [items], their media files in the data folder. */
    fun servePlaylist(vararg items: JSONObject) {
        File(data, "media").mkdirs()
        items.forEach { File(data, it.getString("mediaUrl")).writeText("clip ${it.getString("mediaId")}") }
        File(data, "playlist.json").writeText(JSONObject().put("timezone", "UTC").put("schedule", JSONArray()
            .put(JSONObject().put("start", "00:00").put("end", "24:00").put("items", JSONArray(items.toList())))).toString())
    }

    fun startService(intent: Intent? = null): AgentService =
        Robolectric.buildService(AgentService::class.java, intent).create().startCommand(0, 1)
            .also { services.add(it) }.get()

    /** Waits (real time, running the main looper) until [done] holds. */
    fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    companion object {
        const val CODE = "12345678"
        const val KEY = "key-1"
    }
}
