package com.calrolia.tv.player

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The [AudioEngine] over one [AudioOutput]: it holds the queue it was handed, walks it as items
 * play out (repeat ONE restarts the item, ALL wraps, OFF ends the queue), and applies the
 * loudness gain of each item through [VolumeNormalization].
 *
 * Commands are taken one at a time, in the order they were given, off the caller's thread, so a
 * stream being opened never blocks the UI. Every [tickMs] the output's position is read and an
 * item that played to its end moves the queue on.
 */
class DeviceAudioEngine(
    private val output: AudioOutput,
    scope: CoroutineScope,
    private val tickMs: Long = TICK_MS,
) : AudioEngine {
    private val _playbackState = MutableStateFlow(AudioPlaybackState.IDLE)
    override val playbackState: StateFlow<AudioPlaybackState> = _playbackState.asStateFlow()
    private val _positionMs = MutableStateFlow(0L)
    override val positionMs: StateFlow<Long> = _positionMs.asStateFlow()
    private val _currentIndex = MutableStateFlow(-1)
    override val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()
    private val _endOfQueue = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val endOfQueue: Flow<Unit> = _endOfQueue.asSharedFlow()
    private val _volume = MutableStateFlow(1f)
    /** The listener's volume, 0 to 1, applied on top of the loudness gain. */
    val volume: StateFlow<Float> = _volume.asStateFlow()

    // Read and written only by the command loop.
    private var items: List<AudioEngineItem> = emptyList()
    private var repeat = RepeatMode.OFF
    private var normalization = false
    /** Whether a loaded item should play; kept across queue changes, as play and pause set it. */
    private var playWhenReady = false
    private var loaded = false

    private val commands = Channel<() -> Unit>(Channel.UNLIMITED)
    private val loop = scope.launch(Dispatchers.IO) { for (command in commands) command() }
    private val ticker = scope.launch {
        while (true) {
            delay(tickMs)
            commands.trySend(::tick)
        }
    }

    override fun setQueue(items: List<AudioEngineItem>, startIndex: Int, startPositionMs: Long) = post {
        this.items = items
        if (items.isEmpty()) {
            unload()
            _currentIndex.value = -1
            _playbackState.value = AudioPlaybackState.IDLE
        } else {
            load(startIndex.coerceIn(0, items.lastIndex), startPositionMs)
        }
    }

    override fun play() = post {
        playWhenReady = true
        if (loaded && !output.ended) {
            output.start()
            _playbackState.value = AudioPlaybackState.PLAYING
        }
    }

    override fun pause() = post {
        playWhenReady = false
        if (loaded) {
            output.pause()
            _positionMs.value = output.positionMs
            _playbackState.value = AudioPlaybackState.PAUSED
        }
    }

    override fun seekTo(positionMs: Long) = post {
        if (!loaded) return@post
        output.seekTo(positionMs.coerceAtLeast(0L))
        _positionMs.value = output.positionMs
        // A seek back from the end of the queue makes the item playable again.
        if (_playbackState.value == AudioPlaybackState.ENDED) {
            if (playWhenReady) output.start()
            _playbackState.value = if (playWhenReady) AudioPlaybackState.PLAYING else AudioPlaybackState.PAUSED
        }
    }

    override fun next() = post {
        val i = _currentIndex.value
        when {
            i < 0 -> Unit
            i < items.lastIndex -> load(i + 1, 0L)
            repeat == RepeatMode.ALL -> load(0, 0L)
        }
    }

    override fun previous() = post {
        val i = _currentIndex.value
        when {
            i < 0 -> Unit
            i > 0 -> load(i - 1, 0L)
            repeat == RepeatMode.ALL -> load(items.lastIndex, 0L)
            loaded -> { output.seekTo(0L); _positionMs.value = 0L }
        }
    }

    override fun skipTo(index: Int) = post { if (index in items.indices) load(index, 0L) }

    override fun setRepeatMode(mode: RepeatMode) = post { repeat = mode }

    override fun setVolumeNormalization(enabled: Boolean) = post {
        normalization = enabled
        applyGain()
    }

    fun setVolume(volume: Float) {
        _volume.value = volume.coerceIn(0f, 1f)
        post(::applyGain)
    }

    override fun release() {
        ticker.cancel()
        commands.close()
        loop.cancel()
        output.close()
    }

    private fun post(command: () -> Unit) {
        commands.trySend(command)
    }

    /** Opens item [index] at [positionMs], playing it when [playWhenReady]. */
    private fun load(index: Int, positionMs: Long) {
        val item = items[index]
        unload()
        _currentIndex.value = index
        _positionMs.value = positionMs
        _playbackState.value = AudioPlaybackState.BUFFERING
        try {
            output.open(item.url, item.headers, item.durationMs, positionMs)
        } catch (e: IOException) {
            // An item that cannot be opened stops the engine there; the queue stays as it was.
            println("calrolia audio: cannot open ${item.title}: $e")
            _playbackState.value = AudioPlaybackState.IDLE
            return
        }
        loaded = true
        applyGain()
        if (playWhenReady) output.start()
        _playbackState.value = if (playWhenReady) AudioPlaybackState.PLAYING else AudioPlaybackState.PAUSED
    }

    private fun unload() {
        if (loaded) output.close()
        loaded = false
        _positionMs.value = 0L
    }

    private fun applyGain() {
        val item = items.getOrNull(_currentIndex.value) ?: return
        if (loaded) output.setGain(_volume.value * VolumeNormalization.linearGainForItem(normalization, item.normalizationGainDb, item.albumNormalizationGainDb))
    }

    private fun tick() {
        if (!loaded || _playbackState.value != AudioPlaybackState.PLAYING) return
        _positionMs.value = output.positionMs
        if (output.ended) onItemEnded()
    }

    /** The current item played out: repeat it, move on, or end the queue. */
    private fun onItemEnded() {
        val i = _currentIndex.value
        when {
            repeat == RepeatMode.ONE -> load(i, 0L)
            i < items.lastIndex -> load(i + 1, 0L)
            repeat == RepeatMode.ALL -> load(0, 0L)
            else -> {
                output.pause()
                _playbackState.value = AudioPlaybackState.ENDED
                _endOfQueue.tryEmit(Unit)
            }
        }
    }

    companion object {
        /** How often the position is read while playing. */
        const val TICK_MS = 250L
    }
}
