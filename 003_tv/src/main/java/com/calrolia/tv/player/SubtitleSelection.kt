package com.calrolia.tv.player

/**
 * The subtitle choice sent to the server.
 */
data class SubtitleSelection(
    /** Index of the track to burn in, or null for none. */
    val burnInIndex: Int?,
    /** Id of the text subtitle to use, or null for none. */
    val textSubtitleId: String?,
)
