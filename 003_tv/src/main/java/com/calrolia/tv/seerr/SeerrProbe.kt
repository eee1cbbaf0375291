package com.calrolia.tv.seerr

/**
 * The seam the [SeerrDetector] probes through.
 */
interface SeerrProbe {

    /** An unauthenticated GET; the body, or null on failure. */
    suspend fun get(url: String): String?
}
