package com.calrolia.tv.data

/**
 * One subtitle track the server can render into the video. [serverIndex] is
 * the server's stream index for the track; [label], [language], [codec],
 * [isForced] and [isDefault] describe it.
 */
data class BurnInSubtitleTrack(
    val serverIndex: Int,
    val label: String,
    val language: String?,
    val codec: String,
    val isForced: Boolean,
    val isDefault: Boolean,
)
