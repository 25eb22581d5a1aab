/*
 * Checks MainActivity's player and how the activity hands off to the pairing screen, the
 * AgentService and the watchdog. Robolectric records the services and activities that get started
 * without running them. The tests read that record, or start the service themselves with the
 * recorded intent so that it polls the stub backend.
 */
package com.welviren.agent

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.ui.PlayerView
import com.welviren.agent.core.Agent
import com.welviren.agent.core.PlayableItem
import com.welviren.agent.core.Watchdog
import com.welviren.agent.service.AgentService
import com.welviren.agent.ui.PairingActivity
import org.junit.Assert.assertEquals
import java.io.File
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerTest : AgentTest() {
    @Test fun configuredBoxStartsThePlayerWithItsLayoutAndTheAgent() {
        configure()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work the activity posted to the main looper, which is where the player gets
        // attached to the view.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView)!!.player)
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun unconfiguredBoxOpensThePairingScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PairingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun shortBackKeepsThePlayerOpen() {
        configure()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Delivered as the window delivers keys to the activity, tracked from down to up.
        val keys = KeyEvent.DispatcherState()
        // The shared DispatcherState pairs the down and the up, so the up is delivered as a short
        // press.
        KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, keys, activity)
        KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, keys, activity)
        assertFalse(activity.isFinishing)
    }

    @Test fun defaultAdForAnEmptyQueueKeepsThePanelsPauseAndResumes() {
        configure()
        File(app.filesDir, "default_ad.mp4").writeText("ad")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView)!!.player!!
        val looper = shadowOf(Looper.getMainLooper())
        // Playback is disabled before any item arrives, so the player must keep that pause when
        // its items change.
        Agent.playbackEnabled.value = false
        Agent.playQueue.value = listOf(PlayableItem(File(app.filesDir, "a.mp4").path, 5, "m-a", "c-a", "/media/a.mp4"))
        looper.idle()
        // Emptying the queue after it held an item is what makes the player switch to
        // default_ad.mp4 from filesDir.
        Agent.playQueue.value = emptyList()
        looper.idle()
        assertEquals("default_ad.mp4", player.getMediaItemAt(0).localConfiguration!!.uri.lastPathSegment)
        // The default ad is loaded but not playing, because playbackEnabled is still false.
        assertFalse(player.playWhenReady)
        Agent.playbackEnabled.value = true
        looper.idle()
        assertTrue(player.playWhenReady)
    }

    /**
     * Drains the recorded started activities up to the first null. Each call consumes them, so
     * every check needs a single call.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    @Test fun servedPlaylistReachesThePlayer() {
        configure()
        servePlaylist(item("a", 1), item("b", 2))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The recorded intent from MainActivity starts the service, because Robolectric does not
        // run it by itself.
        startService(shadowOf(app).nextStartedService)
        val player = activity.findViewById<PlayerView>(R.id.playerView)!!.player!!
        // The player only fills once the service has fetched the playlist and its media, so the
        // test polls for both items.
        waitFor("the player's items") { player.mediaItemCount == 2 }
        assertEquals(Agent.playQueue.value[0].localPath, player.getMediaItemAt(0).localConfiguration!!.uri.path)
    }

    @Test fun deviceRemovedOnThePanelReturnsThePlayerToPairing() {
        configure()
        // With this flag set, the stub answers every heartbeat with unpaired: true instead of
        // commands.
        backend.unpaired = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startService(shadowOf(app).nextStartedService)
        waitFor("the pairing screen") { PairingActivity::class.java.name in startedActivities() }
        assertTrue(activity.isFinishing)
    }

    @Test fun bootStartsTheAgentAndThePlayerOfAConfiguredBox() {
        configure()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(MainActivity::class.java.name in startedActivities())
    }

    @Test fun watchdogAlarmBringsThePlayerBackAndRearms() {
        configure()
        // The player counts as hidden, which gives the watchdog a reason to relaunch it.
        Agent.playerVisible = false
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Watchdog.arm(app)
        val first = alarms.peekNextScheduledAlarm()!!
        // The clock is moved on before the alarm fires, so a rearmed alarm can be told apart by
        // its later trigger time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        // Robolectric does not fire alarms, so the scheduled PendingIntent is sent by hand.
        first.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity::class.java.name in startedActivities())
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs > first.triggerAtMs)
    }
}
