package com.calrolia.tv.player

/**
 * Defaults suit a bare stream: no headers, no MIME type, duration 0 when unknown.
 */
data class AudioEngineItem(
    val id: String,
    val url: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val artUrl: String? = null,
    /** Runtime in milliseconds. */
    val durationMs: Long = 0L,
    val normalizationGainDb: Float? = null,
    val albumNormalizationGainDb: Float? = null,
    val headers: Map<String, String> = emptyMap(),
    /** MIME type of the stream, if known. */
    val mimeType: String? = null,
)
