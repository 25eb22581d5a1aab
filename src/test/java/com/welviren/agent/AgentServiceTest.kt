/*
 * Robolectric tests that start AgentService against the fake backend and wait for its effects.
 * They check registration and retries, playlist playback order, command results, the Wi-Fi
 * fallback, log uploads, unpairing, heartbeat settings and the UPDATE_AGENT flow. Each test first
 * sets up the backend or queues commands, then starts the service and polls with waitFor, because
 * all of the service's work runs on background coroutines.
 */
package com.welviren.agent

import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.welviren.agent.core.Agent
import com.welviren.agent.core.PlayableItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AgentServiceTest : AgentTest() {
    @Test fun registersThenHeartbeats() {
        configure()
        startService()
        waitFor("a heartbeat") { backend.posts("/devices/heartbeat").isNotEmpty() }
        // Exactly one registration was posted, and it carried this device's fingerprint.
        assertEquals(Agent.fingerprint, backend.posts("/devices/register").single().getString("fingerprint"))
        assertEquals("online", Agent.status.value)
    }

    @Test fun failedRegistrationIsShownAndRetried() {
        // The wrong key makes the backend refuse registration with 401; after configure fixes the
        // key, the register loop's retry must succeed.
        Agent.config.apiKey = "not-the-key"
        Agent.rebuildApi()
        backend.apiKey = KEY
        startService()
        waitFor("the refusal on screen") { Agent.status.value.startsWith("error: HTTP 401") }
        configure()
        waitFor("registration with the right key") { backend.posts("/devices/register").isNotEmpty() }
    }

    @Test fun playsTheServedPlaylistFromDownloadedFilesByPriority() {
        configure()
        // Priorities 1 and 5 are served low first, so an ascending or unsorted queue would fail
        // the order check.
        servePlaylist(item("low", 1), item("high", 5))
        startService()
        waitFor("the play queue") { Agent.playQueue.value.size == 2 }
        val queue = Agent.playQueue.value
        assertEquals(listOf("m-high", "m-low"), queue.map(PlayableItem::mediaId))
        // The queue plays the downloaded copy, whose bytes match the served file.
        assertArrayEquals(File(data, "media/high.mp4").readBytes(), File(queue[0].localPath).readBytes())
        // The queue item keeps the remote URL next to its local path.
        assertEquals(backend.url + "/media/high.mp4", queue[0].mediaUrl)
        waitFor("the media metadata") { backend.posts("/sync/media-metadata/batch").isNotEmpty() }
    }

    @Test fun runsAServedCommandAndReportsIt() {
        configure()
        backend.queueCommand("SET_ROTATION", JSONObject().put("orientation", "portrait"))
        startService()
        waitFor("the command result") { backend.posts("/devices/command-result").isNotEmpty() }
        val result = backend.posts("/devices/command-result").single()
        // The first queued command gets the id cmd-1.
        assertEquals("cmd-1", result.getString("commandId"))
        assertEquals("ACCEPTED", result.getString("status"))
        assertEquals("portrait", Agent.config.orientation)
    }

    @Test fun wifiThatCannotReachTheBackendIsSetAsideForTheSavedOne() {
        configure()
        val wifi = app.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setStartScanSucceeds(false)
        val home = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"home\"" })
        val service = startService()
        // A port nothing listens on: the backend can't be reached over the new link.
        Agent.config.apiUrl = "http://127.0.0.1:1"
        Agent.rebuildApi()
        service.setWifi("office", "secret1")
        waitFor("the saved network enabled again") { shadowOf(wifi).isNetworkEnabled(home) }
        // The network that failed the check is left disabled.
        assertFalse(shadowOf(wifi).isNetworkEnabled(wifi.configuredNetworks.single { it.SSID == "\"office\"" }.networkId))
    }

    @Test fun unknownCommandIsReportedUnsupported() {
        configure()
        // A command type the agent doesn't know must still be answered, with UNSUPPORTED.
        backend.queueCommand("SELF_DESTRUCT")
        startService()
        waitFor("the command result") { backend.posts("/devices/command-result").isNotEmpty() }
        assertEquals("UNSUPPORTED", backend.posts("/devices/command-result").single().getString("status"))
    }

    @Test fun playLogsAreSentAfterAHeartbeatAndLeaveTheQueue() {
        configure()
        // Logged before the service starts, so the first successful heartbeat uploads it.
        Agent.playlogQueue.logPlay(PlayableItem("/x/a.mp4", 7, "m-a", "c-a", "http://h/a.mp4"))
        startService()
        waitFor("the play log batch") { backend.posts("/playlist/playlog/batch").isNotEmpty() }
        val log = backend.posts("/playlist/playlog/batch").single().getJSONArray("logs").getJSONObject(0)
        assertEquals("m-a", log.getString("mediaId"))
        waitFor("the queue to empty") { Agent.playlogQueue.size() == 0 }
    }

    @Test fun deviceRemovedOnThePanelConfirmsAndForgetsItsKey() {
        configure()
        // Every heartbeat reply reports the device as unpaired.
        backend.unpaired = true
        startService()
        waitFor("the unpaired confirmation") { backend.posts("/devices/unpaired").isNotEmpty() }
        // The service clears the key, so config stops being configured.
        waitFor("the key to go") { !Agent.config.isConfigured }
    }

    @Test fun settingsFromTheHeartbeatAreStored() {
        configure()
        backend.settings = JSONObject().put("timezone", "Europe/Budapest").put("screenOrientation", "portrait")
            .put("powerSchedule", JSONArray().put(JSONObject().put("start", "00:00").put("end", "00:00")))
        startService()
        waitFor("the settings") { Agent.config.timezone == "Europe/Budapest" }
        assertEquals("portrait", Agent.orientation.value)
        // An empty slot means off: the schedule switches the display off, by software blank here.
        waitFor("the schedule") { Agent.tvPowerState == false }
        assertEquals("software", Agent.displayPowerMethod)
    }

    @Test fun updateAgentFollowsTheManifestAndReportsTheInstall() {
        configure()
        File(data, "update").mkdirs()
        File(data, "update/agent.apk").writeText("apk bytes")
        File(data, "update/manifest.json").writeText(JSONObject().put("apkUrl", "/update/agent.apk").toString())
        backend.queueCommand("UPDATE_AGENT", JSONObject().put("bundleUrl", "/update/manifest.json").put("sessionId", "s-1"))
        startService()
        // Polls until a report other than DOWNLOADING or INSTALLING arrives, since those come
        // before the outcome.
        waitFor("the install report") { backend.posts("/deploy/report").any { it.getString("status") != "DOWNLOADING" && it.getString("status") != "INSTALLING" } }
        val reports = backend.posts("/deploy/report")
        assertEquals(listOf("DOWNLOADING", "INSTALLING", "SUCCESS"), reports.map { it.getString("status") })
        assertTrue(reports.all { it.getString("sessionId") == "s-1" })
        // The session is stored, so startUp can verify the update after the restart.
        assertEquals("s-1", Agent.config.pendingUpdateSession)
    }

    @Test fun manifestWithoutApkFailsTheUpdate() {
        configure()
        File(data, "update").mkdirs()
        File(data, "update/manifest.json").writeText("{}")
        backend.queueCommand("UPDATE_AGENT", JSONObject().put("bundleUrl", "/update/manifest.json").put("sessionId", "s-2"))
        startService()
        waitFor("the failure report") { backend.posts("/deploy/report").isNotEmpty() }
        assertEquals("FAILED", backend.posts("/deploy/report").single().getString("status"))
        // A failed update must not leave its session stored for verification.
        assertFalse(Agent.config.pendingUpdateSession == "s-2")
    }
}
