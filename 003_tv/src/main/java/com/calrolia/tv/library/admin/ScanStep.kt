package com.calrolia.tv.library.admin

/** Where a folder scan request stands. */
sealed interface ScanStep {
    /** Nothing asked yet. */
    object Idle : ScanStep

    /** The request is in flight, or a running task is being read. */
    data class Working(val itemsSeen: Int? = null) : ScanStep

    /** The server accepted the request. */
    object Asked : ScanStep

    /** The scan finished. */
    object Done : ScanStep

    /** The server would not look through the folders - a plain human line. */
    data class Failed(val line: String) : ScanStep
}
