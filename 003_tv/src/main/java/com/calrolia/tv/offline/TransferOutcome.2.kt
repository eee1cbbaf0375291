package com.calrolia.tv.offline

/** What one connection produced before it ended. */
sealed interface TransferOutcome {
    /** The stream ran out. */
    data object EndOfStream : TransferOutcome

    /** The connection failed; [retryable] tells whether trying again is worthwhile. */
    data class Failed(val message: String, val retryable: Boolean) : TransferOutcome
}
