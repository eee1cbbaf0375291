// A stand-in for the sound device (the GStreamer sink behind the audio engine), for development and
// tests: it makes no sound. It opens each stream URL over HTTP the way a player would (a wrong URL
// or a refused sign-in fails the open), and its position advances with the clock while it plays.
package com.calrolia.stubs.audio

import com.calrolia.tv.player.AudioOutput
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

class StandInAudioOutput(
    /** Milliseconds from any fixed point; tests hand in their own. */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : AudioOutput {
    /** The URL of the open stream, or null when none is open. */
    @Volatile var url: String? = null
        private set

    /** The linear gain last set. */
    @Volatile var gain: Float = 1f
        private set

    /** How many bytes the last open read from its stream. */
    @Volatile var bytesRead: Int = 0
        private set

    private var durationMs = 0L
    private var basePositionMs = 0L
    /** Clock reading when playback last started; null while paused. */
    private var startedAt: Long? = null

    @Synchronized
    override fun open(url: String, headers: Map<String, String>, durationMs: Long, positionMs: Long) {
        close()
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            headers.forEach(connection::setRequestProperty)
            connection.setRequestProperty("Range", "bytes=0-")
            val status = connection.responseCode
            if (status != 200 && status != 206) throw IOException("HTTP $status from $url")
            val head = connection.inputStream.use { it.readNBytes(PROBE_BYTES) }
            if (head.isEmpty()) throw IOException("Empty stream at $url")
            bytesRead = head.size
        } finally {
            connection.disconnect()
        }
        this.url = url
        this.durationMs = durationMs
        basePositionMs = clamp(positionMs)
    }

    @Synchronized
    override fun start() {
        if (url != null && startedAt == null) startedAt = clock()
    }

    @Synchronized
    override fun pause() {
        basePositionMs = positionMs
        startedAt = null
    }

    @Synchronized
    override fun seekTo(positionMs: Long) {
        basePositionMs = clamp(positionMs)
        if (startedAt != null) startedAt = clock()
    }

    override val positionMs: Long
        @Synchronized get() = clamp(basePositionMs + (startedAt?.let { clock() - it } ?: 0L))

    override val ended: Boolean
        @Synchronized get() = url != null && durationMs > 0 && positionMs >= durationMs

    override fun setGain(linear: Float) {
        gain = linear
    }

    @Synchronized
    override fun close() {
        url = null
        startedAt = null
        basePositionMs = 0L
    }

    private fun clamp(ms: Long): Long = if (durationMs > 0) ms.coerceIn(0L, durationMs) else ms.coerceAtLeast(0L)

    private companion object {
        const val TIMEOUT_MS = 10_000
        /** As much as a sink buffers before it starts. */
        const val PROBE_BYTES = 16 * 1024
    }
}
