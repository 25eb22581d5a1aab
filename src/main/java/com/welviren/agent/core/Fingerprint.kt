/*
 * Builds a device id by joining ANDROID_ID and a usable serial with colons, or a persisted random
 * UUID when neither exists, plus board and model, then hashing the result with SHA-256 and keeping
 * the first 32 hex characters.
 */
package com.welviren.agent.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable per-device fingerprint: SHA-256 over available hardware ids,
 * truncated to the first 32 chars.
 */
object Fingerprint {

    fun get(context: Context): String {
        val parts = mutableListOf<String>()

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) parts.add(androidId)

        // Build.getSerial can throw a SecurityException without phone-state permission, so the
        // catch falls back to Build.SERIAL.
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else @Suppress("DEPRECATION") Build.SERIAL
        } catch (_: Exception) {
            @Suppress("DEPRECATION") Build.SERIAL
        }
        // Placeholder serials are rejected, e.g. "0000" yields the set {'0'}.
        if (!serial.isNullOrBlank() && serial != "unknown" && serial.toSet() != setOf('0')) {
            parts.add(serial)
        }

        if (parts.isEmpty()) {
            // Last-resort stable id persisted in app prefs.
            parts.add(persistentFallbackId(context))
        }

        // Include board/model to make collisions between different units unlikely.
        parts.add("${Build.BOARD}:${Build.MODEL}")

        // The digest is 32 bytes, which is 64 hex characters, so take(32) keeps the first 16
        // bytes.
        return sha256(parts.joinToString(":")).take(32)
    }

    private fun persistentFallbackId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_FALLBACK_ID, null)
        // The UUID is created only on first use, then read back from prefs on later calls.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_FALLBACK_ID, id).apply()
        }
        return id
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // "%02x" zero-pads each byte, e.g. 10 becomes "0a" and -1 becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private const val PREFS = "signage_fingerprint"
    private const val KEY_FALLBACK_ID = "fallback_id"
}
