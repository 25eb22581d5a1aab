package com.welviren.agent

import android.os.Looper
import androidx.media3.ui.PlayerView
import com.welviren.agent.service.AgentService
import com.welviren.agent.ui.PairingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerTest : AgentTest() {
    @Test fun configuredBoxStartsThePlayerWithItsLayoutAndTheAgent() {
        configure()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView)!!.player)
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun unconfiguredBoxOpensThePairingScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PairingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
