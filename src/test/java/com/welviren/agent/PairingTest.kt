/*
 * Drives PairingActivity the way an unconfigured box reaches it, then checks the screen, the
 * stored key and what follows. The stub accepts only AgentTest.CODE and answers any other code
 * with a 400 and a message. It issues a fresh key only when pairing succeeds, so an empty stored
 * key afterwards shows that nothing was kept.
 */
package com.welviren.agent

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welviren.agent.core.Agent
import com.welviren.agent.ui.PairingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PairingTest : AgentTest() {
    private fun typeCode(code: String): PairingActivity {
        // The pairing screen as an unconfigured box opens it.
        val player = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent MainActivity started is reused, so the pairing screen gets exactly what the
        // player passes it.
        val intent = shadowOf(player).nextStartedActivity
        val activity = Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.codeInput)!!.setText(code)
        return activity
    }

    private fun errorOf(activity: PairingActivity) = activity.findViewById<TextView>(R.id.pairingError)!!

    @Test fun correctCodePairsAndLeadsToThePlayer() {
        // The stub copies this into its pair reply, which lets the test check that the reply's
        // timezone reaches the config.
        backend.settings.put("timezone", "Europe/Budapest")
        // The display keeps the space. Pairing still succeeds although the stub compares against
        // "12345678" exactly, so the space is dropped before sending.
        val activity = typeCode("1234 5678")
        assertEquals("1234 5678", activity.findViewById<TextView>(R.id.codeDisplay)!!.text.toString())
        val pair = activity.findViewById<Button>(R.id.pairButton)!!
        assertTrue(pair.isEnabled)
        pair.performClick()
        // Pairing is a real HTTP call to the loopback stub, so the test polls while running the
        // main looper.
        waitFor("the player") { activity.isFinishing }
        assertEquals(backend.apiKey, Agent.config.apiKey)
        assertEquals("Europe/Budapest", Agent.config.timezone)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun shortCodeShowsItsMessageAndStoresNothing() {
        val activity = typeCode("1234")
        assertFalse(activity.findViewById<Button>(R.id.pairButton)!!.isEnabled)
        // The button is disabled, so the message is reached through the keyboard's Done action
        // instead.
        activity.findViewById<EditText>(R.id.codeInput)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("the message") { errorOf(activity).text.isNotEmpty() }
        assertEquals("The code is 8 digits.", errorOf(activity).text.toString())
        assertEquals("", Agent.config.apiKey)
    }

    @Test fun refusedCodeShowsTheServersMessageAndStoresNothing() {
        val activity = typeCode("87654321")
        activity.findViewById<Button>(R.id.pairButton)!!.performClick()
        waitFor("the message") { errorOf(activity).text.isNotEmpty() }
        // The text is the message from the stub's 400 reply, shown as the server sent it.
        assertEquals("This code is not valid. Check the code on the panel.", errorOf(activity).text.toString())
        assertEquals("", Agent.config.apiKey)
        assertFalse(activity.isFinishing)
    }
}
