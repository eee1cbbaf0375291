package com.calrolia.tv.source.jellyfin

/**
 * Audio container formats treated as playable without transcoding.
 */
object AudioContainers {
    /**
     * Entries are lowercase; DESKTOP_GSTREAMER is derived from this list, so any additions here
     * reach it too.
     */
    val NATIVE: List<String> = listOf(
        "mp3",
        "flac",
        "m4a",
        "m4b",
        "aac",
        "ogg",
        "oga",
        "opus",
        "webma",
        "wav",
    )

    /**
     * The same list minus `webma`, for the desktop GStreamer backend.
     */
    val DESKTOP_GSTREAMER: List<String> = NATIVE.filterNot { "webma" == it }
}
