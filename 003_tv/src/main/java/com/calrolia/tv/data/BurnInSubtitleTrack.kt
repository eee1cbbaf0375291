package com.calrolia.tv.data

/**
 * One subtitle stream that is burned into the picture. [serverIndex] is the
 * stream's index on the server's media source.
 */
data class BurnInSubtitleTrack(
    val serverIndex: Int,
    val label: String,
    val language: String?,
    val codec: String,
    val isForced: Boolean,
    val isDefault: Boolean,
)
