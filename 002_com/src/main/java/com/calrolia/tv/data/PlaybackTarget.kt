package com.calrolia.tv.data

data class PlaybackTarget(
    val itemId: String,
    val streamUrl: String,
    val playSessionId: String,
    val isTranscode: Boolean,
    val startPositionMs: Long,
    val runtimeMs: Long,
    /** Soft subtitle tracks the client loads itself. */
    val subtitles: List<SubtitleTrack> = emptyList(),
    /** Subtitle tracks that are baked into the video during transcode, so
     *  the client loads no file for them. */
    val burnInSubtitles: List<BurnInSubtitleTrack> = emptyList(),
    /** Index of the subtitle the server burned into a transcoded stream;
     *  the player must not also render it. */
    val burnedInSubtitleIndex: Int? = null,
)
