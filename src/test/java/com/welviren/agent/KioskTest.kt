/*
 * Drives the kiosk pause and resume through the stub backend. A command is queued there, the
 * running AgentService picks it up from a heartbeat reply, and the service posts a command-result
 * whose status the test reads.
 */
package com.welviren.agent

import com.welviren.agent.core.Agent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSettings

class KioskTest : AgentTest() {
    private fun run(action: String): String {
        // Results are counted first, so the wait ends only on the result of this command.
        val before = backend.posts("/devices/command-result").size
        backend.queueCommand(action)
        waitFor("the $action result") { backend.posts("/devices/command-result").size > before }
        return backend.posts("/devices/command-result").last().getString("status")
    }

    @Test fun pauseIsRefusedWhenThePlayerCouldNotComeBack() {
        // Overlay permission is left ungranted here, and the pause is refused.
        configure()
        startService()
        assertEquals("FAILED", run("PAUSE_KIOSK"))
        assertFalse(Agent.config.kioskPaused)
    }

    @Test fun pauseReleasesTheScreenAndResumeTakesItBack() {
        // Granting overlay permission is the only difference from the refused case.
        ShadowSettings.setCanDrawOverlays(true)
        configure()
        startService()
        assertEquals("ACCEPTED", run("PAUSE_KIOSK"))
        assertTrue(Agent.config.kioskPaused)
        assertFalse(Agent.playbackEnabled.value)
        assertEquals("ACCEPTED", run("RESUME_KIOSK"))
        assertFalse(Agent.config.kioskPaused)
        assertTrue(Agent.playbackEnabled.value)
    }
}
