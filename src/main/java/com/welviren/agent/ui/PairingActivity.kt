/*
 * Pairs this box with a panel account. Each keystroke normalises the input, shows it in groups and
 * enables the pair button once the code is complete. Pairing runs PairingClient on an IO thread.
 * On success it stores the API URL, the key and any timezone or orientation sent back, rebuilds
 * the api and moves to MainActivity; on failure it shows the error and restores the button state.
 */
package com.welviren.agent.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.welviren.agent.BuildConfig
import com.welviren.agent.MainActivity
import com.welviren.agent.R
import com.welviren.agent.core.Agent
import com.welviren.agent.core.AppLog
import com.welviren.agent.core.PairingClient
import com.welviren.agent.databinding.ActivityPairingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairing screen: the admin types the code the panel shows; a correct code gets this box its API
 * key and leads to the player.
 */
class PairingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPairingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before fingerprint and config are read below.
        Agent.init(this)
        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only the first eight characters of the fingerprint are shown.
        binding.pairingHint.text = "Enter the ${PairingClient.CODE_LENGTH}-digit code the panel shows when you add " +
            "a screen. This device: ${Agent.fingerprint.take(8)}\n" +
            "${getString(R.string.support_label)} ${getString(R.string.support_url)}"
        binding.codeInput.doAfterTextChanged { showCode() }
        // Returning true consumes the keyboard's action, so the keyboard does nothing further.
        binding.codeInput.setOnEditorActionListener { _, _, _ -> pair(); true }
        binding.pairButton.setOnClickListener { pair() }
        binding.clearButton.setOnClickListener {
            binding.codeInput.setText("")
            binding.pairingError.text = ""
        }
        // Opens the overlay permission screen for this package; some boxes lack that screen, so
        // the failure is only logged.
        binding.autostartButton.setOnClickListener {
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }.onFailure { AppLog.w(TAG, "overlay settings unavailable: ${it.message}") }
        }
        // Sets the initial display and button state before anything is typed.
        showCode()
    }

    /** The digits typed so far in groups of four; pairing is offered once the code is complete. */
    private fun showCode() {
        val code = PairingClient.normalize(binding.codeInput.text.toString())
        // For example, "12345678" is shown as "1234 5678".
        binding.codeDisplay.text = code.chunked(4).joinToString(" ")
        binding.pairButton.isEnabled = PairingClient.isComplete(code)
    }

    private fun pair() {
        val code = binding.codeInput.text.toString()
        // The built-in default URL applies until a URL has been saved.
        val apiUrl = Agent.config.apiUrl.ifBlank { BuildConfig.DEFAULT_API_URL }
        binding.pairingError.text = ""
        // Disabled while the request runs, so a second tap cannot send a second pairing.
        binding.pairButton.isEnabled = false
        lifecycleScope.launch {
            // The network call stays off the main thread, and runCatching turns any failure into a
            // Result.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    PairingClient.pair(apiUrl, code, Agent.fingerprint, Agent.metrics.hardwareInfo(Agent.fingerprint))
                }
            }
            // Back on the main thread here. The URL is saved only after the server accepted the
            // code.
            result.onSuccess { r ->
                Agent.config.apiUrl = apiUrl
                Agent.config.apiKey = r.apiKey
                if (r.timezone.isNotBlank()) Agent.config.timezone = r.timezone
                if (r.screenOrientation.isNotBlank()) {
                    Agent.config.orientation = r.screenOrientation
                    Agent.orientation.value = r.screenOrientation
                }
                // Rebuilt after the key is stored, so the new client uses it.
                Agent.rebuildApi()
                AppLog.i(TAG, "paired as ${r.name.ifBlank { r.deviceId }}")
                startActivity(Intent(this@PairingActivity, MainActivity::class.java))
                finish()
            }.onFailure { e ->
                AppLog.w(TAG, "pairing failed: ${e.message}")
                // Server-side refusals show their own message; any other failure is treated as a
                // network problem.
                binding.pairingError.text = if (e is PairingClient.PairingException) e.message
                    else "Could not reach the server. Check the network and try again."
                // Re-enables the button if the code is still complete.
                showCode()
            }
        }
    }

    companion object { private const val TAG = "Pairing" }
}
