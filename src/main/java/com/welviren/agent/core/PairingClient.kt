package com.welviren.agent.core

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Code-based pairing: the device sends the code the admin entered, together with
 * its fingerprint, to `POST <apiUrl>/devices/pair` and receives its API key.
 */
object PairingClient {

    /**
     * The message is meant to be shown to the admin as it stands.
     */
    class PairingException(message: String) : Exception(message)

    /** What a successful pairing hands back. */
    data class Result(
        val apiKey: String,
        val deviceId: String,
        val name: String,
        val timezone: String,
        val screenOrientation: String,
    )

    /**
     * execute() blocks, so pair() holds its calling thread for up to 10 s to connect and 20 s per
     * read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    const val CODE_LENGTH = 8

    /** Strip whatever was typed down to its digits, however they were grouped
     *  or separated. */
    fun normalize(raw: String): String = raw.filter { it.isDigit() }

    /**
     * This checks digits as well, so an unnormalized string passes only if it is exactly 8 digits.
     */
    fun isComplete(code: String): Boolean = code.length == CODE_LENGTH && code.all { it.isDigit() }

    /**
     * Claim [code] for this device. Throws [PairingException] with a message fit
     * to show the admin; the server's own message is used when it sends one.
     */
    fun pair(apiUrl: String, code: String, fingerprint: String, hardwareInfo: JSONObject?): Result {
        // "1234-5678" and "1234 5678" both become "12345678". "1234-567" leaves 7 digits and fails
        // before any request is made.
        val clean = normalize(code)
        if (!isComplete(clean)) {
            throw PairingException("The code is $CODE_LENGTH digits.")
        }

        val body = JSONObject().apply {
            put("code", clean)
            put("fingerprint", fingerprint)
            // When hardwareInfo is null the key is left out rather than sent as null.
            if (hardwareInfo != null) put("hardwareInfo", hardwareInfo)
        }

        val request = Request.Builder()
            .url("${apiUrl.trimEnd('/')}/devices/pair")
            .post(body.toString().toRequestBody(json))
            .build()

        // use closes the response on every path. Network failures surface as IOException, not
        // PairingException.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                // Prefer the server's message; otherwise describe the status code.
                val serverMessage = runCatching { JSONObject(text).optString("message") }.getOrNull()
                throw PairingException(
                    when {
                        !serverMessage.isNullOrBlank() -> serverMessage
                        // A 429 gets this text only when the server sent no message of its own.
                        response.code == 429 -> "Too many attempts. Wait a minute and try again."
                        else -> "Could not connect (HTTP ${response.code})."
                    },
                )
            }

            // A success status with a body that is not JSON is still treated as a failure.
            val data = runCatching { JSONObject(text) }.getOrNull()
                ?: throw PairingException("The server sent an unexpected reply.")

            val apiKey = data.optString("apiKey")
            if (apiKey.isBlank()) {
                throw PairingException("The server did not return a key.")
            }

            // Only apiKey is required; the other fields become "" when absent.
            return Result(
                apiKey = apiKey,
                deviceId = data.optString("deviceId"),
                name = data.optString("name"),
                timezone = data.optString("timezone"),
                screenOrientation = data.optString("screenOrientation"),
            )
        }
    }
}
