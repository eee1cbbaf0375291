package com.calrolia.tv.source.jellyfin

/**
 * Time-bounded retry cadence for the server-side subtitle stages: bursty
 * early, then spaced out.
 */
object SubtitlePoll {
    /**
     * The waits add up to 45,000 ms across 11 attempts; the first wait comes before the first
     * read.
     */
    val SCHEDULE_MS = listOf(1_000L, 1_000L, 2_000L, 2_000L, 3_000L, 3_000L, 5_000L, 5_000L, 5_000L, 8_000L, 10_000L)

    /** Total stage budget: the sum of [SCHEDULE_MS]. */
    val DEADLINE_MS: Long = SCHEDULE_MS.sum()

    /** Attempts on the full [SCHEDULE_MS] schedule. */
    val ATTEMPTS: Int
        get() = SCHEDULE_MS.size

    /** Wait before attempt [attempt] (0-based), or null once the schedule is spent. */
    fun waitBeforeAttempt(attempt: Int): Long? = SCHEDULE_MS.getOrNull(attempt)
}
