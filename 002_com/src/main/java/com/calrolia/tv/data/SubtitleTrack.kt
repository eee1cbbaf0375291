package com.calrolia.tv.data

/** Subtitle track served by the server at [url]. */
data class SubtitleTrack(
    val serverIndex: Int,
    val url: String,
    val label: String,
    val language: String?,
    val codec: String,
    val isForced: Boolean,
    val isDefault: Boolean,
)
