package com.calrolia.tv.data

import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile
import kotlin.math.abs

/**
 * In-memory playback positions remembered while the app process is alive.
 *
 * Clock is injected so TTL logic is testable with a fake `nowMs`. A single
 * `@Volatile` reference is swapped on every mutation, and each public method
 * runs under the store's monitor so concurrent updates are not lost.
 */
class PlaybackMemoStore(
    /** Current time in millis. */
    private val nowMs: () -> Long,
) {

    private data class Memo(val positionMs: Long, val atMs: Long)

    @Volatile
    private var memos: Map<String, Memo> = emptyMap()

    /** Remember the position playback last exited at; replaces any earlier memo. */
    @Synchronized
    fun rememberExit(itemId: String, positionMs: Long) {
        /**
         * Builds a new map and swaps the reference, so a reader holding the old map never sees a
         * half-applied change.
         */
        memos = memos + (itemId to Memo(positionMs, nowMs()))
    }

    /**
     * The resume position to use for [itemId]: the live memo when it disagrees with
     * [serverResumeMs] beyond [AGREEMENT_TOLERANCE_MS], otherwise [serverResumeMs].
     * The memo is forgotten whenever it no longer applies — past its TTL, or
     * confirmed by an agreeing server report.
     */
    @Synchronized
    fun resolveResume(itemId: String, serverResumeMs: Long): Long {
        val memo = memos[itemId] ?: return serverResumeMs
        // Stale memos are dropped only when read, forgotten or cleared. No sweep runs, so an
        // unread stale entry stays in the map.
        if (isStale(memo)) {
            forget(itemId)
            return serverResumeMs
        }
        // Example: with a memo at 120_000, a server value of 125_000 (gap 5_000) wins and clears
        // the memo. A server value of 60_000 (gap 60_000) loses, so 120_000 is returned.
        if (abs(serverResumeMs - memo.positionMs) <= AGREEMENT_TOLERANCE_MS) {
            forget(itemId) // server caught up with (or matches) the memo
            return serverResumeMs
        }
        return memo.positionMs
    }

    /**
     * The live memo's position for [itemId] without resolving a resume, or null
     * when there is none or it is stale.
     */
    @Synchronized
    fun peekExit(itemId: String): Long? {
        val memo = memos[itemId] ?: return null
        if (isStale(memo)) {
            forget(itemId)
            return null
        }
        return memo.positionMs
    }

    /** Forget [itemId]'s memo (safe when there is none). */
    @Synchronized
    fun forget(itemId: String) {
        memos = memos - itemId
    }

    /** Drop every memo. */
    @Synchronized
    fun clear() {
        memos = emptyMap()
    }

    /**
     * Exactly TTL_MS old already counts as stale. A memo taken at 1_000 is stale from nowMs
     * 601_000.
     */
    private fun isStale(memo: Memo): Boolean = nowMs() - memo.atMs >= TTL_MS

    companion object {
        /** A memo this old or older is ignored. */
        const val TTL_MS: Long = 10 * 60 * 1000L

        /** Server-vs-memo gap still treated as "same position". */
        const val AGREEMENT_TOLERANCE_MS: Long = 10_000L
    }
}
