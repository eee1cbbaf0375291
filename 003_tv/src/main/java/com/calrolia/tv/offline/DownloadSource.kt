package com.calrolia.tv.offline

/**
 * The port onto the offline-download route negotiation.
 */
interface DownloadSource {
    /**
     * Negotiate the route for [itemId] at [quality], or null if none is available.
     */
    suspend fun negotiate(itemId: String, quality: DownloadQuality): Negotiation?
}
