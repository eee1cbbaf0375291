package com.calrolia.tv.remote

/**
 * One read of the entitlement question, classified: [verdict] (did we get a real answer) and
 * [entitled] (whether that answer was "yes"). [definitivelyUnentitled] is the revoke criterion.
 */
data class EntitlementReading(
    val verdict: EntitlementVerdict,
    val entitled: Boolean,
) {
    /**
     * The one case the client clears on. Either the server refused the session, or the server
     * answered the entitlement question and it was no. No session or an unreachable server is
     * not a definitive denial and never revokes.
     */
    val definitivelyUnentitled: Boolean
        get() = when (verdict) {
            // Rejection revokes even when entitled is true.
            EntitlementVerdict.SessionRejected -> true
            // Only Served consults entitled; under every other verdict the flag is ignored,
            // whatever its value.
            EntitlementVerdict.Served -> !entitled
            EntitlementVerdict.Unreachable, EntitlementVerdict.NoSession -> false
        }
}
