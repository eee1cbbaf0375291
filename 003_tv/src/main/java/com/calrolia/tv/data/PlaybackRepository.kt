package com.calrolia.tv.data

import com.calrolia.tv.model.Chapter

/**
 * Resolves an item id into playback parameters and reports playback-lifecycle
 * events back to the server.
 */
interface PlaybackRepository {

    /**
     * Resolves [itemId] into playable parameters.
     *
     * [startPositionMs] defaults to the [START_POSITION_UNSET] sentinel, meaning no
     * explicit start position was given.
     */
    suspend fun resolve(
        itemId: String,
        startPositionMs: Long = START_POSITION_UNSET,
        /** Bitrate cap in bits/sec; `null` = none. */
        bitrateCapBps: Long? = null,
        /** Subtitle stream index to request; `null` = none given. */
        subtitleStreamIndex: Int? = null,
    ): PlaybackTarget?

    /** The next-up info for [itemId]; [NextUpInfo.NONE] by default. */
    suspend fun nextUp(itemId: String): NextUpInfo = NextUpInfo.NONE

    /** The [Chapter]s for [itemId]; empty by default. */
    suspend fun chapters(itemId: String): List<Chapter> = emptyList()

    /** Report playback began. [target] is the [resolve] result for the item. */
    suspend fun reportStart(target: PlaybackTarget, positionMs: Long)

    /** Report a playback position and paused state. */
    suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean)

    /** Report that playback stopped at [positionMs]. */
    suspend fun reportStopped(target: PlaybackTarget, positionMs: Long)

    /**
     * -1 lies below every real position, so it cannot be mistaken for a requested start. An
     * explicit 0 stays a distinct request to start from the beginning.
     */
    companion object {
        /** "No explicit start position" sentinel for [resolve]. */
        const val START_POSITION_UNSET: Long = -1L
    }
}
