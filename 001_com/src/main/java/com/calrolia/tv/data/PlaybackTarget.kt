package com.calrolia.tv.data

import com.calrolia.tv.player.AudioStreamTrack

/**
 * Everything needed to start or switch a stream.
 */
data class PlaybackTarget(
    val itemId: String,
    val streamUrl: String,
    val playSessionId: String,
    val isTranscode: Boolean,
    val startPositionMs: Long,
    val runtimeMs: Long,
    val subtitles: List<SubtitleTrack> = emptyList(),
    /** Subtitle streams that can only be shown by burning them in. */
    val burnInSubtitles: List<BurnInSubtitleTrack> = emptyList(),
    /** Index of the subtitle burned into this stream, if any. */
    val burnedInSubtitleIndex: Int? = null,
    val skipSegments: List<SkipSegment> = emptyList(),
    val authHeaders: Map<String, String> = emptyMap(),
    /** Audio streams that can be switched to. */
    val audioTracks: List<AudioStreamTrack> = emptyList(),
    /** The bitrate cap in force, if any. */
    val capBps: Long? = null,
    /** How many other sessions are watching; null when unknown. */
    val remoteViewers: Int? = null,
    /** Whether the bitrate was lowered when playback started. */
    val loweredAtStart: Boolean = false,
    /** The source file's bitrate, when known. */
    val sourceBitrateBps: Long? = null,
    val awayOrigin: AwayOrigin? = null,
)
