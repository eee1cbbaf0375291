package com.calrolia.tv.library.admin

/**
 * What Calrolia itself reports about its own state: how much it has found,
 * whether it is searching right now, and whether anything went wrong
 * writing things down.
 *
 * All of it is optional because a field can be absent without the call
 * as a whole failing; "I could not say" and "zero" stay different here.
 */
data class ServerStatusReadout(
    /** Whether a library read is underway at this moment. */
    val scanRunning: Boolean = false,
    /** Things it has found. Null when the source reports no number. */
    val itemsSeen: Int? = null,
    /** Probes the server still has pending. */
    val probesPending: Int? = null,
    /** What went wrong the last time something was written down, unabridged. */
    val lastError: String? = null,
    /** Faults the server reports for its write queue. */
    val writeQueueFaults: Int? = null,
    /** Whether this server can be found from elsewhere. Null when the server says nothing about it. */
    val discovery: DiscoveryReadout? = null,
)
