package com.calrolia.tv.comics

/**
 * Result of pulling one entry's bytes.
 */
sealed interface RarRead {
    /**
     * A plain class, so equality is by identity and never compares the byte contents.
     */
    class Entry(val name: String, val bytes: ByteArray) : RarRead
    data class Empty(val reason: String) : RarRead
    data class NoRuntime(val reason: String) : RarRead
}
