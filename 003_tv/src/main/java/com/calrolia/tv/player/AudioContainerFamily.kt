package com.calrolia.tv.player

/** The container format of an audio file. */
enum class AudioContainerFamily {
    /**
     * Renaming a constant changes what valueOf accepts and name() returns.
     */
    MP3,
    FLAC,
    MP4,
    ADTS,
    OGG,
    WAV,
    WEBM,
}
