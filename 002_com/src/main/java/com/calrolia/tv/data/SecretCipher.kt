package com.calrolia.tv.data

/**
 * Facade for sealing/opening secrets at rest.
 *
 * The cipher itself is NOT defined here — this file only declares two
 * `expect`s and combines them into the fixed `navsec:v1:` envelope. Each
 * platform provides the actual implementation. Stored values without the
 * marker are returned unchanged by [SecretCipher.decrypt].
 */
expect fun nativeSeal(plaintext: String): String
expect fun nativeOpen(blob: String): String?

object SecretCipher {
    private const val MARKER = "navsec:v1:"

    fun encrypt(plaintext: String): String = MARKER + nativeSeal(plaintext)

    // Values without MARKER pass through unchanged, so null only means a marked blob failed to
    // open.
    fun decrypt(stored: String): String? =
        if (stored.startsWith(MARKER)) nativeOpen(stored.substring(MARKER.length)) else stored
}
