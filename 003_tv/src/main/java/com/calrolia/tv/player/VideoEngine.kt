package com.calrolia.tv.player

import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

/**
 * The video engine behind the player screen: opens a resolved stream, takes transport commands,
 * and reports whether it plays and where it is.
 */
interface VideoEngine {
    /** StateFlows always hold a value, so a new collector sees the current state at once. */
    val positionMs: StateFlow<Long>
    val isPlaying: StateFlow<Boolean>

    /**
     * Opens [url] (sending [headers]) and starts playing at [startPositionMs]; the media lasts
     * [durationMs]. Throws when the stream cannot be opened; [StreamRefusedException] when the
     * server answered with an error.
     */
    suspend fun open(url: String, headers: Map<String, String>, startPositionMs: Long, durationMs: Long)

    /**
     * Shows the sidecar subtitle at [url] (fetched with [headers]); `null` turns subtitles off.
     * Throws when the subtitle cannot be fetched.
     */
    suspend fun selectSubtitle(url: String?, headers: Map<String, String>)

    /** Switches to the audio stream the server numbers [serverIndex]. */
    fun selectAudio(serverIndex: Int)

    /** Plays at [rate] times the normal speed (1.0 is normal). */
    fun setRate(rate: Float)

    fun play()
    fun pause()
    fun seekTo(positionMs: Long)

    /** No other call is defined on an engine after this. */
    fun release()
}

/** The server answered a stream request with [status]; the headers and body a busy refusal is read from come along. */
class StreamRefusedException(
    val status: Int,
    val retryAfter: String?,
    val contentType: String?,
    val body: String?,
) : IOException("The server refused the stream (HTTP $status).")
