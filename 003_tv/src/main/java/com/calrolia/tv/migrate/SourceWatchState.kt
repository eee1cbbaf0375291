package com.calrolia.tv.migrate

/**
 * Watch data of one source item: view count, resume offset in milliseconds
 * and the last time it was viewed, as epoch seconds.
 */
data class SourceWatchState(
    val viewCount: Int = 0,
    val viewOffsetMs: Long? = null,
    val lastViewedAtEpochSeconds: Long? = null,
) {
    /** True when the item has been viewed or has a positive resume offset. */
    val hasAnyState: Boolean get() = viewCount > 0 || (viewOffsetMs ?: 0L) > 0L
}
