package com.welviren.agent

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import backend.StubBackend
import com.welviren.agent.core.Agent
import com.welviren.agent.service.AgentService
import com.welviren.agent.ui.PairingActivity
import java.io.File
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app here the way Android does, under Robolectric, against the backend stand-in: the
 * Application, then MainActivity, then whatever activity or service it starts, and prints what the
 * screen shows whenever that changes. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class RunAgent {
    @Test fun run() {
        ShadowChoreographer.setPaused(true)
        // Frames then come as the clock advances, each to the first Choreographer made: the main thread's, as on Android.
        Choreographer.getInstance()
        val backend = StubBackend(File(System.getProperty("run.data", "stubs/data")), System.getProperty("run.code", "12345678"),
            port = Integer.getInteger("run.port", 8077)).start()
        val app = RuntimeEnvironment.getApplication()
        val pairCode = System.getProperty("run.pair")
        if (pairCode == null) {
            // A provisioning file where UsbProvisioner looks, as on a stick.
            backend.apiKey = UUID.randomUUID().toString()
            File(app.filesDir, "signage.json").writeText(JSONObject().put("apiUrl", backend.url).put("apiKey", backend.apiKey).toString())
        } else {
            Agent.config.apiUrl = backend.url
        }
        println("backend stand-in at ${backend.url}")
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = System.currentTimeMillis()
        val end = start + 1000 * (System.getProperty("run.seconds", "60").toLong())
        var shown = ""
        var service: ServiceController<AgentService>? = null
        var startId = 0
        var typed = false
        while (System.currentTimeMillis() < end) {
            // Robolectric's recreate() ends by giving the new window focus, which fails here: under the paused clock that
            // window has had no frame yet. The new instance is created and resumed by then, and the next turn draws it.
            try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
            catch (e: NullPointerException) { if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e }
            Thread.sleep(200)
            // As on Android, the service is created once; later starts reach the running instance.
            shadowOf(app).nextStartedService?.let { intent ->
                startId++
                service = (service?.withIntent(intent) ?: Robolectric.buildService(AgentService::class.java, intent).create()).startCommand(0, startId)
            }
            // The app's own screens; system ones (the permission prompt) are not there to start here.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let { intent ->
                // MainActivity is singleTask: a launch while it runs reaches that instance.
                if (controller.get() is MainActivity && !controller.get().isFinishing && intent.component?.className == MainActivity::class.java.name) {
                    controller.newIntent(intent)
                    return@let
                }
                if (controller.get().isFinishing) controller.pause().stop().destroy()
                @Suppress("UNCHECKED_CAST")
                controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            }
            val activity = controller.get()
            if (activity is PairingActivity && pairCode != null && !typed) {
                typed = true
                activity.findViewById<EditText>(R.id.codeInput)!!.setText(pairCode)
                activity.findViewById<Button>(R.id.pairButton)!!.performClick()
            }
            val screen = describe(activity)
            if (screen != shown) println("${(System.currentTimeMillis() - start) / 1000.0}s  $screen").also { shown = screen }
        }
        backend.stop()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text

    private fun describe(a: Activity): String = when (a) {
        is PairingActivity -> "pairing | ${text(a, R.id.pairingHint)} | code: ${text(a, R.id.codeDisplay)} | ${text(a, R.id.pairingError)}"
        is MainActivity -> {
            val player = a.findViewById<PlayerView>(R.id.playerView)!!.player
            val items = (0 until (player?.mediaItemCount ?: 0)).map { File(player!!.getMediaItemAt(it).localConfiguration!!.uri.path!!).name.take(12) + "…" }
            "player | ${text(a, R.id.statusOverlay) ?: "(status hidden)"} | queue: ${Agent.playQueue.value.map { it.mediaId }}" +
                " | player items: $items | rotation: ${ROTATIONS[a.requestedOrientation]}" +
                (if (a.findViewById<View>(R.id.screenOffOverlay)!!.visibility == View.VISIBLE) " | screen off" else "") +
                (if (a.isFinishing) " | closing" else "")
        }
        else -> a.javaClass.simpleName
    }

    companion object {
        private val ROTATIONS = mapOf(
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to "landscape", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to "portrait",
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to "landscape_inverted",
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT to "portrait_inverted",
        )
    }
}
