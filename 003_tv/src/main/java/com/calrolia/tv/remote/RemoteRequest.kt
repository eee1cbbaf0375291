package com.calrolia.tv.remote

/**
 * The outcomes of a remote access request.
 */
sealed interface RemoteRequest {

    /**
     * Outcomes with nothing to report are data objects, so each is a single instance and prints by
     * its name.
     */
    data object NoHomeServer : RemoteRequest

    data object NotEntitled : RemoteRequest

    data object SessionRejected : RemoteRequest

    data object SignedOut : RemoteRequest

    /** A request that came back with a hub [state]. */
    data class Known(val state: RemoteHubState) : RemoteRequest

    /** The request could not be used; [message] says why. */
    data class Unavailable(val message: String) : RemoteRequest
}
