package com.calrolia.tv.data

/** A subtitle track offered by the server. */
data class SubtitleTrack(
    val serverIndex: Int,
    val url: String,
    val label: String,
    val language: String?,
    val codec: String,
    val isForced: Boolean,
    val isDefault: Boolean,
)
