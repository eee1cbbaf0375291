package com.calrolia.tv.data

/**
 * Resolves audio items for playback.
 */
interface AudioPlaybackRepository {
    /**
     * Returns the [PlaybackTarget] for [itemId], or null when none can be resolved.
     */
    suspend fun stream(itemId: String, runtimeMs: Long = 0L, startPositionMs: Long = 0L): PlaybackTarget?
}
