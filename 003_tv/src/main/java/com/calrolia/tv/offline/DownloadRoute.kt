package com.calrolia.tv.offline

/**
 * The route the server chose for an offline copy.
 */
enum class DownloadRoute {
    /** The original media file. */
    ORIGINAL_FILE,
    /** A server-side transcode. */
    TRANSCODE,
}
