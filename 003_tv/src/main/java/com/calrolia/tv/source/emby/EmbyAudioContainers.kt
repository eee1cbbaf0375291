package com.calrolia.tv.source.emby

/**
 * The audio containers sent as the `Container` CSV to `/Audio/{id}/universal`, i.e. the ones the
 * player may direct-play without a transcode.
 */
object EmbyAudioContainers {

    /** The native player's passthrough set. */
    val NATIVE: List<String> = listOf(
        "mp3", "flac", "m4a", "m4b", "aac", "ogg", "oga", "opus", "webma", "wav",
    )

    /** The desktop GStreamer player's set: [NATIVE] minus `webma`. */
    val DESKTOP_GSTREAMER: List<String> = NATIVE.filterNot { it == "webma" }

    /**
     * The when has no else branch, so adding a platform won't compile until it picks a container
     * list here.
     */
    fun forPlatform(platform: EmbyPlatform): List<String> = when (platform) {
        EmbyPlatform.ANDROID -> NATIVE
        EmbyPlatform.DESKTOP -> DESKTOP_GSTREAMER
    }
}
