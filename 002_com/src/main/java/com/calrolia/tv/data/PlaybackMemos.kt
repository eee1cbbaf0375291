package com.calrolia.tv.data

import kotlin.time.TimeSource

/**
 * Process-wide holder for the default [PlaybackMemoStore], so every
 * caller reads and writes the same memos.
 */
object PlaybackMemos {
    // A monotonic clock, not the wall clock, so clock adjustments can't
    // skew memo ages.
    private val origin = TimeSource.Monotonic.markNow()
    /**
     * Milliseconds elapsed since this object was first initialised. Only differences between
     * readings are used, so the origin itself never matters.
     */
    private val store = PlaybackMemoStore(nowMs = { origin.elapsedNow().inWholeMilliseconds })

    fun rememberExit(itemId: String, positionMs: Long) = store.rememberExit(itemId, positionMs)

    fun resolveResume(itemId: String, serverResumeMs: Long): Long = store.resolveResume(itemId, serverResumeMs)

    fun peekExit(itemId: String): Long? = store.peekExit(itemId)

    fun forget(itemId: String) = store.forget(itemId)

    /** Drops every remembered position. */
    fun clear() = store.clear()
}
