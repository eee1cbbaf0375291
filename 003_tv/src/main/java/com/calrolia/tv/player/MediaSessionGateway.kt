package com.calrolia.tv.player

/**
 * The music app's system-media (MediaSession / remote-key) active gate, kept
 * behind an interface so callers can be tested without a real `MediaSession`.
 */
interface MediaSessionGateway {
    /**
     * Make the session controllable from the system key path.
     */
    fun activate()

    /**
     * Drop session control.
     */
    fun deactivate()

    /**
     * Whether the session is currently active. Null when unknown.
     */
    fun isActive(): Boolean? = null

    companion object {
        /**
         * A no-op gateway.
         */
        val None: MediaSessionGateway = object : MediaSessionGateway {
            // None keeps the default isActive, so callers always read null (unknown) from it.
            override fun activate() = Unit
            override fun deactivate() = Unit
        }
    }
}
