package com.calrolia.tv.data

import kotlin.time.TimeSource

/**
 * The process-wide session memo the playback path resolves resume through and
 * writes every exit to — see [PlaybackMemoStore] for the arbitration rules.
 * Call [clear] to reset it between tests.
 */
object PlaybackMemos {
    // The TTL is measured on the monotonic clock, relative to this origin.
    private val origin = TimeSource.Monotonic.markNow()
    /**
     * Monotonic time, so wall-clock changes can neither age nor revive a memo. Readings start near
     * 0 when this object initialises.
     */
    private val store = PlaybackMemoStore { origin.elapsedNow().inWholeMilliseconds }

    fun rememberExit(itemId: String, positionMs: Long) = store.rememberExit(itemId, positionMs)
    fun resolveResume(itemId: String, serverResumeMs: Long): Long =
        store.resolveResume(itemId, serverResumeMs)
    fun peekExit(itemId: String): Long? = store.peekExit(itemId)
    fun forget(itemId: String) = store.forget(itemId)
    /**
     * The object lives as long as the process, so memos carry across tests unless cleared.
     */
    fun clear() = store.clear()
}
