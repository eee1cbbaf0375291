package com.calrolia.tv.comics

/**
 * Typed result of opening a RAR archive.
 */
sealed interface RarOpen {
    /**
     * Opened is a plain class, so its equality is by identity, unlike the data-class failures.
     */
    class Opened(val session: RarSession) : RarOpen
    data class Empty(val reason: String) : RarOpen
    data class NoRuntime(val reason: String) : RarOpen
}
