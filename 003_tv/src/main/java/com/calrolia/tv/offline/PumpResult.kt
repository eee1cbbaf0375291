package com.calrolia.tv.offline

/** What one pump step accomplished. */
sealed interface PumpResult {
    /** A download finished. */
    data class Completed(val itemId: String) : PumpResult

    /** Nothing settled in this step. */
    data object Idle : PumpResult

    /** A download went wrong; [message] says why. */
    data class Failed(val itemId: String, val message: String) : PumpResult

    /** A download was stopped; [message] says why. */
    data class Stopped(val itemId: String, val message: String) : PumpResult

    /** Downloading is not possible right now; [message] says why. */
    data class Blocked(val message: String) : PumpResult
}
