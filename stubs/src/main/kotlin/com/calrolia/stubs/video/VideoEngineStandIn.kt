/*
 * Stand-in for the video engine (libVLC) behind the player screen's VideoEngine seam.
 * It draws no picture: it opens the stream URL the code resolved over HTTP (a URL the server
 * refuses fails the open), then advances the position with wall-clock time while playing and
 * stops at the end of the media.
 * Given a link rate (the `linkBps` option, else the `calrolia.video.link_bps` setting), it buffers
 * the stream as that link would deliver it at the stream's bitrate (a transcode's VideoBitrate plus
 * AudioBitrate, else the file's size over the media's length): before playing, and again whenever
 * the position catches up with what has arrived, it waits until [rebufferMs] of media lie ahead,
 * the position frozen meanwhile. A stream above the link's rate thus stalls; one below never does.
 */
package com.calrolia.stubs.video

import com.calrolia.tv.player.StreamRefusedException
import com.calrolia.tv.player.VideoEngine
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
    /** How fast the link delivers the stream, in bits per second; null: as fast as it is played. */
    private val linkBps: Long? = System.getProperty("calrolia.video.link_bps")?.toLongOrNull()?.takeIf { it > 0 },
    /** How much media (ms) must lie buffered ahead before playing starts or goes on. */
    private val rebufferMs: Long = 2_000L,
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

    /** The bitrate of the stream opened last, when it can be told; null: unknown. */
    @Volatile var streamBps: Long? = null; private set
    // Media (ms) buffered up to at the moment [bufferedSince] was taken; it grows with the link's rate over the stream's.
    private var bufferedBase = 0L
    private var bufferedSince = 0L
    /** Whether the position waits for the buffer (at the start, after a seek, or after it ran dry). */
    @Volatile var buffering = false; private set
    private var ticker: Job? = null

    override suspend fun open(url: String, headers: Map<String, String>, startPositionMs: Long, durationMs: Long) {
        var total: Long? = null
        bytesRead = withContext(Dispatchers.IO) {
            fetch(url, headers, range = "bytes=0-65535") { c -> total = c.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull() }.size.toLong()
        }
        openedUrl = url
        audioIndex = null
        this.durationMs = durationMs
        streamBps = transcodeBps(url) ?: total?.takeIf { durationMs > 0 }?.let { it * 8 * 1000 / durationMs }
        synchronized(this) { base = startPositionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)); since = clock(); refill() }
        _position.value = base
        _playing.value = true
        // One ticker serves every stream this engine opens.
        if (ticker == null) ticker = scope.launch {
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
    private fun fetch(url: String, headers: Map<String, String>, range: String?, answered: (HttpURLConnection) -> Unit = {}): ByteArray {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            range?.let { c.setRequestProperty("Range", it) }
            val code = c.responseCode
            if (code != 200 && code != 206) {
                val body = c.errorStream?.use { String(it.readBytes()) }
                throw StreamRefusedException(code, c.getHeaderField("Retry-After"), c.getHeaderField("Content-Type"), body)
            }
            answered(c)
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    /** The bitrate a transcode URL asks for (video plus audio), or null for a stream that is not one. */
    private fun transcodeBps(url: String): Long? {
        val query = URI(url).rawQuery ?: return null
        val params = query.split('&').associate { it.substringBefore('=').lowercase() to it.substringAfter('=', "") }
        val video = params["videobitrate"]?.toLongOrNull() ?: return null
        return video + (params["audiobitrate"]?.toLongOrNull() ?: 0L)
    }

    /** Buffering starts over from the position, when the link is slower than unlimited and the stream's rate is known. */
    private fun refill() {
        bufferedBase = base; bufferedSince = clock(); buffering = linkBps != null && streamBps != null
    }

    /** How far (media ms) the stream has arrived by now. */
    private fun bufferedTo(t: Long): Long {
        val link = linkBps ?: return Long.MAX_VALUE
        val stream = streamBps ?: return Long.MAX_VALUE
        return bufferedBase + (t - bufferedSince) * link / stream
    }

    @Synchronized private fun now(): Long {
        if (!_playing.value) return base
        val t = clock()
        val arrived = bufferedTo(t)
        if (buffering) {
            if (arrived - base < rebufferMs && arrived < durationMs) return base
            buffering = false; since = t
        }
        var at = (base + ((t - since) * rate).toLong()).coerceAtMost(durationMs)
        // The position caught up with what has arrived: it waits there for the buffer.
        if (at >= arrived && arrived < durationMs) { at = arrived; base = at; since = t; buffering = true }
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
        base = positionMs.coerceIn(0L, durationMs); since = clock(); _position.value = base; refill()
    }

    override fun release() {
        pause()
        scope.cancel()
    }
}
