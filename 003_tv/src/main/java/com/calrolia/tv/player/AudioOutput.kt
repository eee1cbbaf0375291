package com.calrolia.tv.player

/**
 * The sound device under [DeviceAudioEngine]: it plays one stream at a time and knows nothing of
 * queues, repeat or what comes next.
 */
interface AudioOutput {
    /**
     * Opens [url] with [headers], paused at [positionMs] of a stream [durationMs] long (0 when
     * unknown). Throws an [java.io.IOException] when the stream cannot be opened.
     */
    fun open(url: String, headers: Map<String, String>, durationMs: Long, positionMs: Long)

    fun start()
    fun pause()
    fun seekTo(positionMs: Long)

    /** Where the open stream is, in milliseconds from its start. */
    val positionMs: Long

    /** True once the open stream has played to its end. */
    val ended: Boolean

    /** Linear amplitude multiplier, 1 for none. */
    fun setGain(linear: Float)

    /** Stops and lets the stream go; [open] may follow. */
    fun close()
}
