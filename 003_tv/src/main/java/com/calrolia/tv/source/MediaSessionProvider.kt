package com.calrolia.tv.source

import kotlinx.coroutines.flow.SharedFlow

/**
 * Obtain a usable, already-authenticated upstream session. Each backend
 * implements this from its own credentials.
 */
interface MediaSessionProvider {
    /** A ready-to-use session, or null if there is no connected server to resume. */
    suspend fun session(): MediaSourceSession?

    /** Forget the last session, so the next [session] re-authenticates afresh. */
    suspend fun reset()

    /** Fires after every [reset]. */
    val sessionsReset: SharedFlow<Unit>

    /**
     * The backend's own words for a connection failure, ending with
     * [recovery]'s way out.
     */
    fun connectionErrorMessage(
        t: Throwable,
        recovery: ErrorRecovery,
    ): String
}
