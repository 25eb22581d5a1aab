/*
 * Converts bytes to and from the URL-safe base64 alphabet by passing bits through an integer
 * accumulator. Encode takes in 8 bits per byte and writes one character per 6 bits; decode does
 * the reverse.
 */
package com.welviren.agent.core

import java.io.ByteArrayOutputStream

/** URL-safe base64 (RFC 4648 alphabet); encodes without padding. */
object Base64Url {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun encode(bytes: ByteArray): String {
        // Capacity is four characters per three bytes, rounded up, so two bytes give (8+2)/3 = 3.
        val sb = StringBuilder((bytes.size * 4 + 2) / 3)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending into the accumulator.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 6) {
                bits -= 6
                sb.append(ALPHABET[(buffer shr bits) and 0x3F])
            }
        }
        // Leftover bits are zero-filled on the right, so a single byte leaves 2 bits that are
        // shifted by 4 into a final character.
        if (bits > 0) sb.append(ALPHABET[(buffer shl (6 - bits)) and 0x3F])
        return sb.toString()
    }

    /** Decodes, ignoring trailing '=' padding; null on any character outside the alphabet. */
    fun decode(text: String): ByteArray? {
        val clean = text.trimEnd('=')
        val out = ByteArrayOutputStream(clean.length * 3 / 4 + 1)
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            buffer = (buffer shl 6) or v
            bits += 6
            // Fewer than 8 bits left at the end are dropped, so a 2-character input yields one
            // byte.
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
