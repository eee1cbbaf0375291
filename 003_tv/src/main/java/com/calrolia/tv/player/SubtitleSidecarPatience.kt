package com.calrolia.tv.player

/**
 * Timing for subtitle sidecar fetches: a long read timeout, a pause between
 * retries and a retry budget, for the URLs that [isSidecarUrl] recognises.
 */
object SubtitleSidecarPatience {

    /**
     * How many times to wait again before concluding failure.
     */
    const val RETRY_BUDGET = 30

    /**
     * How long to keep waiting for the read itself, in milliseconds.
     */
    const val READ_TIMEOUT_MS = 90_000

    /**
     * Pause before the next retry, in milliseconds.
     */
    const val RETRY_DELAY_MS = 3_000L

    /**
     * True when the path of [url], with query and fragment stripped, contains
     * `/subtitles/` (case-insensitive). Keyed by path, not host.
     */
    fun isSidecarUrl(url: String?): Boolean {
        // A null or empty URL is never a sidecar.
        if (url.isNullOrEmpty()) return false
        // The query and fragment are cut first, so a "/subtitles/" that appears only in a
        // parameter or fragment does not match.
        val path = url.substringBefore('?').substringBefore('#')
        return path.contains("/subtitles/", ignoreCase = true)
    }
}
