package com.calrolia.tv.remote

/**
 * The result of revoking a device's grant. [Protected] and [Unreachable] carry a [message];
 * the other variants carry no data.
 */
sealed interface RevokeOutcome {
    /** The grant was revoked. */
    data object Revoked : RevokeOutcome
    /** The grant being revoked belongs to the current device. */
    data object CurrentDevice : RevokeOutcome
    /** The device is protected from revocation. */
    data class Protected(val message: String) : RevokeOutcome
    /** The stored session was rejected. */
    data object SessionRejected : RevokeOutcome
    /** There is no signed-in session. */
    data object SignedOut : RevokeOutcome
    /** The server could not be reached or returned an error. */
    data class Unreachable(val message: String) : RevokeOutcome
}
