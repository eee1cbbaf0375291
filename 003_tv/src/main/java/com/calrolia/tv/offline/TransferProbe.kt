package com.calrolia.tv.offline

/** What a probe told about the file to come. */
data class TransferProbe(
    val ok: Boolean,
    val totalBytes: Long = UNKNOWN_LENGTH,
    val rangesSupported: Boolean = false,
    /** When not [ok]: why, and whether trying again is worthwhile. */
    val message: String? = null,
    val retryable: Boolean = true,
) {
    companion object {
        /**
         * Default totalBytes; being negative, it cannot be mistaken for a real size, which is zero
         * or more.
         */
        const val UNKNOWN_LENGTH = -1L
    }
}
