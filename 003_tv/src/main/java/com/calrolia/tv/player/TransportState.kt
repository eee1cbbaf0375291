package com.calrolia.tv.player

/**
 * Playback snapshot that the transport overlay draws from.
 */
data class TransportState(
    val isPlaying: Boolean,
    val isLoading: Boolean,
    val positionMs: Long = 0L,
    val durationMs: Long,
    val title: String = "",
    val isTranscoding: Boolean = false,
    val isFullscreen: Boolean = false,
)
