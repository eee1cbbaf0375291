package com.calrolia.tv.data

/**
 * At-rest protection for secrets persisted in the app's settings. Sealed values carry a version marker prefix.
 */
object SecretCipher {
    /**
     * decrypt returns unprefixed values as they are, so changing this prefix makes existing sealed
     * values come back still sealed.
     */
    private const val MARKER = "navsec:v1:"

    /** Encrypt [plaintext] for storage. */
    fun encrypt(plaintext: String): String = MARKER + nativeSeal(plaintext)

    /**
     * Decrypt a stored value. A value without the marker is returned unchanged; a marked value is opened, which may
     * yield null.
     */
    fun decrypt(stored: String): String? = if (stored.startsWith(MARKER)) nativeOpen(stored.substring(MARKER.length)) else stored
}
