package com.calrolia.tv.model

/**
 * Music tags for an audio track: artist and album, the duration in milliseconds, the
 * normalization gain in dB (null when absent) and the media container format.
 */
data class MusicInfo(
    val artist: String?,
    val album: String?,
    val durationMs: Long = 0L,
    val normalizationGainDb: Float? = null,
    val container: String? = null,
)
