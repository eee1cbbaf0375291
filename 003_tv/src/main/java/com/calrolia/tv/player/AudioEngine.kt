package com.calrolia.tv.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The playback engine: takes a queue and transport commands, and reports playback state,
 * position and the current queue index back.
 */
interface AudioEngine {
    /**
     * StateFlow always holds a value, so a new collector sees the current state at once.
     */
    val playbackState: StateFlow<AudioPlaybackState>
    val positionMs: StateFlow<Long>
    /**
     * Position within the list most recently given to setQueue.
     */
    val currentIndex: StateFlow<Int>

    /**
     * Replaces the queue and starts `items[startIndex]` at `startPositionMs` (in milliseconds,
     * measured from the start of that queue item).
     */
    fun setQueue(items: List<AudioEngineItem>, startIndex: Int = 0, startPositionMs: Long = 0L)

    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun next()
    fun previous()
    fun skipTo(index: Int)
    fun setRepeatMode(mode: RepeatMode)

    /** Applies (or clears) loudness normalization. Default no-op. */
    fun setVolumeNormalization(enabled: Boolean) {}

    /** Emits when playback reaches the end of the queue. */
    val endOfQueue: Flow<Unit>

    /**
     * No other call is defined on an engine after this.
     */
    fun release()
}
