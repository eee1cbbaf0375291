package com.calrolia.tv.player

/** Pure transport state rendered by the bar. */
data class TransportState(
    val isPlaying: Boolean,
    /** True while a buffering spinner must be shown. */
    val isLoading: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val title: String = "",
    /** Whether playback re-encodes the media (transcode) rather than playing it as stored. */
    val isTranscoding: Boolean = false,
    val isFullscreen: Boolean = false,
)
