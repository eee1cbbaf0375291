package com.calrolia.tv.player

/**
 * An audio track on the server.
 *
 * [id] is the server's item id. [artUrl] is the album cover (may be null when the
 * track has no artwork).
 */
data class AudioTrack(
    val id: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationMs: Long = 0,
    val artUrl: String? = null,
    /**
     * The gain this track needs to sit at the target loudness, in dB
     * (negative = quiet it down, positive = boost it). Null when there is no
     * figure for it.
     */
    val normalizationGainDb: Float? = null,
    /**
     * The upstream file type ("flac", "m4a"), or null when unknown.
     */
    val container: String? = null,
)
