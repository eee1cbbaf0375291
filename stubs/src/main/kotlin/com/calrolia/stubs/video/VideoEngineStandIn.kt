/*
 * Stand-in for the video engine (libVLC) behind the player screen's VideoEngine seam.
 * It draws no picture: it opens the stream URL the code resolved over HTTP (a URL the server
 * refuses fails the open), then advances the position with wall-clock time while playing and
 * stops at the end of the media.
 */
package com.calrolia.stubs.video

import com.calrolia.tv.player.StreamRefusedException
import com.calrolia.tv.player.VideoEngine
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoEngineStandIn(
    /** How often the reported position moves on. */
    private val tickMs: Long = 200L,
    private val clock: () -> Long = System::currentTimeMillis,
) : VideoEngine {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _position = MutableStateFlow(0L)
    private val _playing = MutableStateFlow(false)
    override val positionMs: StateFlow<Long> = _position
    override val isPlaying: StateFlow<Boolean> = _playing

    /** The URL that was opened last, and how many bytes of it were read. */
    @Volatile var openedUrl: String? = null; private set
    @Volatile var bytesRead: Long = 0L; private set

    private var durationMs = 0L
    // Position at the moment [since] was taken; while playing, the position is that plus the time since.
    private var base = 0L
    private var since = 0L
    /** How fast the position moves on against the clock. */
    @Volatile var rate = 1f; private set

    override suspend fun open(url: String, headers: Map<String, String>, startPositionMs: Long, durationMs: Long) {
        bytesRead = withContext(Dispatchers.IO) { fetch(url, headers, range = "bytes=0-65535").size.toLong() }
        openedUrl = url
        audioIndex = null
        this.durationMs = durationMs
        synchronized(this) { base = startPositionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)); since = clock() }
        _position.value = base
        _playing.value = true
        scope.launch {
            while (isActive) {
                delay(tickMs)
                _position.value = now()
            }
        }
    }

    /** The sidecar subtitle shown now, as fetched; null when subtitles are off. */
    @Volatile var subtitleText: String? = null; private set

    override suspend fun selectSubtitle(url: String?, headers: Map<String, String>) {
        subtitleText = if (url == null) null else withContext(Dispatchers.IO) { String(fetch(url, headers, range = null)) }
    }

    /** The server index of the audio stream switched to last; null while the stream's default plays. */
    @Volatile var audioIndex: Int? = null; private set

    override fun selectAudio(serverIndex: Int) { audioIndex = serverIndex }

    /** Reads [url]; the stream only its start, with a Range request, the way an engine probes a container. */
    private fun fetch(url: String, headers: Map<String, String>, range: String?): ByteArray {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            range?.let { c.setRequestProperty("Range", it) }
            val code = c.responseCode
            if (code != 200 && code != 206) {
                val body = c.errorStream?.use { String(it.readBytes()) }
                throw StreamRefusedException(code, c.getHeaderField("Retry-After"), c.getHeaderField("Content-Type"), body)
            }
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    @Synchronized private fun now(): Long {
        if (!_playing.value) return base
        val at = (base + ((clock() - since) * rate).toLong()).coerceAtMost(durationMs)
        if (at >= durationMs) { base = durationMs; _playing.value = false }
        return at
    }

    @Synchronized override fun setRate(rate: Float) {
        base = now(); since = clock(); this.rate = rate
    }

    @Synchronized override fun play() {
        if (_playing.value || base >= durationMs) return
        since = clock(); _playing.value = true
    }

    @Synchronized override fun pause() {
        base = now(); _playing.value = false; _position.value = base
    }

    @Synchronized override fun seekTo(positionMs: Long) {
        base = positionMs.coerceIn(0L, durationMs); since = clock(); _position.value = base
    }

    override fun release() {
        pause()
        scope.cancel()
    }
}
