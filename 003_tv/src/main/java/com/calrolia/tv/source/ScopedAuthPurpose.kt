package com.calrolia.tv.source

import kotlin.text.Regex

/**
 * The purpose values scoped access tokens are requested under. Each named purpose gets its own
 * token.
 */
object ScopedAuthPurpose {
    /** Pairing token purpose (`pair-<nonce>`). */
    fun pairing(nonce: String): String = "pair-$nonce"

    /** Probe purpose. */
    const val PROBE: String = "probe"

    /** Capability scope purpose. */
    const val SCOPE: String = "scope"

    /** Cloud user-data sync purpose. */
    const val WATCH_SYNC: String = "watch-sync"

    /** A one-shot reissue purpose, the shape [isReissue] recognises. */
    fun reissue(suffix: String): String = "reissue-$suffix"

    /** Whether a purpose string is a [reissue] purpose with a 16-digit lowercase hex suffix. */
    fun isReissue(purpose: String): Boolean = REISSUE_SHAPE.matches(purpose)

    /**
     * Anchored, so the whole string must match. "reissue-0123456789abcdef" passes, but uppercase
     * hex or a 15-digit suffix fails. [reissue] does not check its suffix.
     */
    private val REISSUE_SHAPE = Regex("^reissue-[0-9a-f]{16}$")
}
