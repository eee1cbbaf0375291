package com.calrolia.tv.data

import com.calrolia.tv.player.AudioStreamTrack

/**
 * A backend-neutral "what to play" model for the player: the stream URL, subtitle tracks, skip segments, request
 * headers and audio tracks for one item.
 */
data class PlaybackTarget(
    val itemId: String,
    val streamUrl: String,
    val playSessionId: String,
    val isTranscode: Boolean,
    val startPositionMs: Long,
    val runtimeMs: Long,
    val subtitles: List<SubtitleTrack> = emptyList(),
    val burnInSubtitles: List<BurnInSubtitleTrack> = emptyList(),
    val burnedInSubtitleIndex: Int? = null,
    val skipSegments: List<SkipSegment> = emptyList(),
    /**
     * Headers sent with requests for this item's stream.
     */
    val authHeaders: Map<String, String> = emptyMap(),
    /**
     * The server's audio tracks. Empty by default.
     */
    val audioTracks: List<AudioStreamTrack> = emptyList(),
)
