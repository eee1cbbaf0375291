package com.calrolia.tv.player

/**
 * An audio stream as the server describes it, before naming.
 * [AudioTrackLabel] derives the label such a track is shown by.
 */
data class AudioStreamTrack(
    val serverIndex: Int,
    val language: String?,
    val title: String?,
    val channels: Int?,
    val isDefault: Boolean,
    /**
     * The codec name reported for the stream. Null when none was reported.
     */
    val codec: String? = null,
)
