package com.calrolia.tv.data

interface PlaybackRepository {
    /**
     * Resolves everything the player needs for one title. Returns null
     * when the item can't be played.
     *
     * [bitrateCapBps] overrides the bitrate hint for THIS item only.
     *
     * [subtitleStreamIndex] is a **burn-in** ask: the returned target has
     * that subtitle stream burned into the video.
     */
    suspend fun resolve(
        itemId: String,
        startPositionMs: Long = 0,
        bitrateCapBps: Long? = null,
        subtitleStreamIndex: Int? = null,
    ): PlaybackTarget?

    suspend fun reportStart(target: PlaybackTarget, positionMs: Long)
    suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean)
    /**
     * Every report takes a target that resolve returned, so reports can only follow a non-null
     * resolve.
     */
    suspend fun reportStopped(target: PlaybackTarget, positionMs: Long)
}
