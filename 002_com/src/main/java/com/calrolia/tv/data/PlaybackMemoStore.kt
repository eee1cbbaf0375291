package com.calrolia.tv.data

import kotlin.math.abs

/**
 * Remembers each title's most recent exit position for a limited time,
 * so a resume can prefer it over a server-reported position that hasn't
 * caught up with the last playback session yet.
 *
 * Time is injected as a lambda, so nothing here reads the clock directly.
 */
class PlaybackMemoStore(private val nowMs: () -> Long) {

    private data class Memo(val positionMs: Long, val atMs: Long)

    @Volatile
    private var memos: Map<String, Memo> = emptyMap()

    /**
     * Remembers [positionMs] as the position the player stopped at for
     * [itemId], stamped with the current time.
     */
    @Synchronized
    fun rememberExit(itemId: String, positionMs: Long) {
        /**
         * A repeat call for the same item overwrites the older memo and restarts its TTL.
         */
        memos = memos + (itemId to Memo(positionMs, nowMs()))
    }

    /**
     * [itemId]'s latest remembered exit position, if one was recorded
     * within [TTL_MS]. Unlike [resolveResume] this doesn't compare it with
     * any server position and doesn't consume it.
     */
    @Synchronized
    fun peekExit(itemId: String): Long? {
        val memo = memos[itemId] ?: return null
        if (isStale(memo)) {
            // Expired memos are only removed when a read finds them.
            forget(itemId)
            return null
        }
        return memo.positionMs
    }

    /** Forgets any remembered position for [itemId]. */
    @Synchronized
    fun forget(itemId: String) {
        memos = memos - itemId
    }

    /** Drops everything. */
    @Synchronized
    fun clear() {
        memos = emptyMap()
    }

    /**
     * The position a player should actually seek to, given where
     * [serverResumeMs] said the title was left off.
     *
     * Resolution order:
     * 1. No memo for [itemId] (or it expired) -> trust the server.
     * 2. Memo within [AGREEMENT_TOLERANCE_MS] of the server's number ->
     *    the server has caught up; forget the memo and return the
     *    server's number.
     * 3. Otherwise -> return the memo's position, **without** forgetting
     *    it, so a repeated call gets the same correction again.
     */
    @Synchronized
    fun resolveResume(itemId: String, serverResumeMs: Long): Long {
        val memo = memos[itemId] ?: return serverResumeMs
        if (isStale(memo)) {
            forget(itemId)
            return serverResumeMs
        }
        // The tolerance is inclusive. Server 120_000 and memo 125_000 are 5_000 apart, so the
        // server wins and the memo goes. A memo of 200_000 is 80_000 away, so 200_000 is returned.
        if (abs(serverResumeMs - memo.positionMs) <= AGREEMENT_TOLERANCE_MS) {
            forget(itemId)
            return serverResumeMs
        }
        return memo.positionMs
    }

    /**
     * Age is measured with the injected clock. An age of exactly 600_000 ms already counts as
     * stale.
     */
    private fun isStale(memo: Memo) = nowMs() - memo.atMs >= TTL_MS

    /**
     * TTL_MS is 10 * 60 * 1000 = 600_000 ms, ten minutes.
     */
    companion object {
        /** How long a remembered exit position stays usable. */
        const val TTL_MS: Long = 10L * 60L * 1000L

        /** Positions within this many ms of each other count as the same spot. */
        const val AGREEMENT_TOLERANCE_MS: Long = 10_000L
    }
}
