package com.calrolia.tv.trakt

/**
 * The seam Trakt requests are made through, so an implementation can be swapped (for example by an
 * in-memory fake in tests).
 */
interface TraktTransport {
    /** Executes [request] and returns the trimmed response. */
    suspend fun send(request: TraktRequest): TraktResponse
}
