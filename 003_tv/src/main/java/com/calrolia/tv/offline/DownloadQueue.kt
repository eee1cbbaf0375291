package com.calrolia.tv.offline

/**
 * The pure scheduling rules of the download queue, with no Android or storage
 * dependencies so they are unit-testable.
 *
 * Failures back off exponentially and eventually give up, so a title the server
 * can't serve never spins forever.
 */
object DownloadQueue {

    /** Give up on an item after this many failed attempts. */
    const val MAX_ATTEMPTS = 5

    /** First retry delay; doubles on each subsequent failure. */
    const val BASE_BACKOFF_MS = 15_000L

    /** Upper bound on the retry delay. */
    const val MAX_BACKOFF_MS = 10 * 60_000L

    /** The delay before retry number [attempts] (`1` after the first failure). */
    fun backoffMs(attempts: Int): Long {
        // Zero or negative attempts mean no wait.
        if (attempts <= 0) return 0L
        var delay = BASE_BACKOFF_MS
        // Stopping once the cap is reached keeps a large attempt count from doubling past the Long
        // range. Attempt 1 waits 15 s, attempt 3 waits 60 s, and attempt 7 would be 960 s, so it
        // is capped at 600 s.
        repeat(attempts - 1) { delay *= 2; if (delay >= MAX_BACKOFF_MS) return MAX_BACKOFF_MS }
        return minOf(delay, MAX_BACKOFF_MS)
    }

    /**
     * The item to resume or start now: a RUNNING one first, else the oldest QUEUED
     * one whose [OfflineDownload.nextAttemptAtMs] has passed (ties broken by item id),
     * or null if nothing is ready to run.
     */
    fun next(items: Collection<OfflineDownload>, nowMs: Long): OfflineDownload? {
        // An interrupted RUNNING item resumes before any new item starts, even if queued items are
        // older.
        items.firstOrNull { it.state == DownloadState.RUNNING }?.let { return it }
        return items
            .filter { it.state == DownloadState.QUEUED && it.nextAttemptAtMs <= nowMs }
            .minWithOrNull(compareBy<OfflineDownload>({ it.requestedAtMs }).thenBy { it.itemId })
    }

    /**
     * The item state after a failed attempt: back to QUEUED with the next retry
     * scheduled, or FAILED once exhausted (or marked non-retryable). [message] is
     * recorded either way.
     */
    fun afterFailure(
        item: OfflineDownload,
        message: String,
        retryable: Boolean,
        nowMs: Long,
    ): OfflineDownload {
        val attempts = item.attempts + 1
        // The fifth failure is final, so an item is retried at most four times.
        val giveUp = !retryable || attempts >= MAX_ATTEMPTS
        return item.copy(
            state = if (giveUp) DownloadState.FAILED else DownloadState.QUEUED,
            attempts = attempts,
            nextAttemptAtMs = if (giveUp) 0L else nowMs + backoffMs(attempts),
            lastError = message,
        )
    }

    /** Reset an item to QUEUED for an immediate retry (attempts and message cleared). */
    fun requeue(item: OfflineDownload): OfflineDownload = item.copy(
        state = DownloadState.QUEUED,
        attempts = 0,
        nextAttemptAtMs = 0L,
        lastError = null,
    )
}
