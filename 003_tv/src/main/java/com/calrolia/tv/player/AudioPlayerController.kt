package com.calrolia.tv.player

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The album/playlist/folder ↔ [AudioEngine] bridge: owns the queue and its features,
 * and publishes them as [state].
 *
 * The work splits in two:
 * - the **engine** plays the items it was handed;
 * - this **navigates**: it holds the queue, the shuffle permutation and the repeat mode,
 *   and tells the engine where to go.
 *
 * Shuffle is a *play-order permutation*, not a shuffled queue: the queue is what's queued
 * (and survives toggling), [playOrder] is the order it's actually played in.
 * Re-toggling shuffle regenerates the permutation but preserves the current track.
 */
class AudioPlayerController(
    private val engine: AudioEngine,
    private val audio: AudioPlaybackRepository,
    scope: CoroutineScope,
    private val random: Random = Random.Default,
) {
    private val _state = MutableStateFlow(AudioPlayerState())
    val state: StateFlow<AudioPlayerState> = _state.asStateFlow()

    /** A counter that goes up by one on every published state and every mirrored cursor move. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** A queued track paired with the source it resolved to, so queue moves never re-resolve. */
    private var resolved: List<Pair<AudioTrack, PlaybackTarget>> = emptyList()

    /** True only while [play] hands a new queue to the engine. */
    @Volatile
    internal var handingOverAQueue: Boolean = false
        private set

    /**
     * Album provenance of the *current* queue, for album ReplayGain: whether it was played
     * as an album, and that album's gain. Null gain for a playlist/random queue (engine
     * falls back to per-track gain).
     */
    private var queueFromAlbum: Boolean = false
    private var queueAlbumGainDb: Float? = null

    /**
     * Mirror the engine's cursor into [state] when the engine moved on its own. Negative
     * indices, an empty queue and an unchanged cursor are ignored.
     */
    internal fun mirrorCursor(index: Int) {
        if (index < 0) return
        while (true) {
            val s = _state.value
            // moveTo publishes the cursor before it moves the engine, so the engine's echo of that
            // index matches here and adds no second revision.
            if (s.isEmpty || index == s.cursor) return
            // The engine collector can run while other callers publish, so compare-and-set keeps a
            // newer state from being overwritten by a stale copy.
            if (_state.compareAndSet(s, s.copy(cursor = index))) {
                raiseRevision()
                return
            }
            // The state changed between the read and the set: retry on a fresh snapshot.
        }
    }

    data class AlbumProvenance(val gainDb: Float?)

    init {
        // Follow the engine's own cursor moves.
        scope.launch { engine.currentIndex.collect { mirrorCursor(it) } }
    }

    /** Live within-track position, from the engine. */
    val positionMs: StateFlow<Long> get() = engine.positionMs
    val playbackState: StateFlow<AudioPlaybackState> get() = engine.playbackState

    /** The stream the current track plays. Null with no current track. */
    val currentTarget: PlaybackTarget?
        get() = resolved.getOrNull(_state.value.currentQueueIndex)?.second

    /**
     * Build and start a queue. [startAt] is a 0-based index in *input* order; shuffle then
     * randomizes the permutation around it, starting with it.
     */
    suspend fun play(
        tracks: List<AudioTrack>,
        startAt: Int = 0,
        action: PlayAction = PlayAction.InOrder,
        album: AlbumProvenance? = null,
        kind: QueueKind = QueueKind.MUSIC,
        /** Resume position for the *starting* item; 0 = From start. */
        startPositionMs: Long = 0L,
    ) {
        if (tracks.isEmpty()) {
            clear()
            return
        }
        // Remembered for the album gain handed to the engine in [engineItem].
        queueFromAlbum = album != null
        // Every play call overwrites the provenance, so a later playlist queue drops an earlier
        // album's gain.
        queueAlbumGainDb = album?.gainDb

        // An out-of-range start is clamped. With 3 tracks, startAt 10 becomes 2 and -1 becomes 0.
        val start = startAt.coerceIn(0, tracks.lastIndex)
        // Only the starting item carries a resume position.
        resolved = tracks.mapIndexed { i, t ->
            t to checkNotNull(audio.stream(t.id, t.durationMs, if (i == start) startPositionMs.coerceAtLeast(0L) else 0L)) { "no stream for ${t.id}" }
        }
        val order = if (action.shuffle) shuffledOrder(tracks.indices.toList(), start) else tracks.indices.toList()
        // A shuffled order puts start first, giving cursor 0. The in-order list gives cursor ==
        // start.
        val cursor = order.indexOf(start).coerceAtLeast(0)
        // Flagged while the engine takes over the new queue.
        handingOverAQueue = true
        try {
            // This publish runs before engine.setQueue for the same reason: engineItem reads
            // shuffled from the new state. The repeat mode is copied over from the previous state.
            publish(
                AudioPlayerState(
                    queue = tracks,
                    playOrder = order,
                    cursor = cursor,
                    shuffled = action.shuffle,
                    repeat = _state.value.repeat,
                    kind = kind,
                ),
            )
            engine.setRepeatMode(_state.value.repeat) // carries over a repeat mode chosen before play
            // The resume position comes from the resolved target of the starting track, not from
            // the raw argument.
            engine.setQueue(order.map { engineItem(resolved[it]) }, cursor, startPositionMs = resolved[start].second.startPositionMs)
            engine.play()
        } finally {
            // The flag is cleared even if the engine throws during the handover.
            handingOverAQueue = false
        }
    }

    /**
     * Build a queue from a folder listing (sub-folder handling lives in [FolderQueue]) and
     * play it per [action]. [albumGainDb] is applied as album gain (no effect when shuffled).
     */
    suspend fun playFolder(
        reader: AudioFolderReader,
        folderId: String,
        action: PlayAction = PlayAction.InOrder,
        albumGainDb: Float? = null,
    ) {
        val tracks = FolderQueue.build(reader, folderId, action.includeSubfolders)
        play(tracks, startAt = 0, action = action, album = AlbumProvenance(gainDb = albumGainDb))
    }

    /** Play an audio playlist (pure queue; no album loudness). */
    suspend fun playPlaylist(tracks: List<AudioTrack>, startAt: Int = 0, action: PlayAction = PlayAction.InOrder) =
        play(tracks, startAt = startAt, action = action)

    /** Open audiobook parts as an in-order audiobook queue, resuming the starting part at [startPositionMs]. */
    suspend fun playAudiobook(parts: List<AudioTrack>, startAt: Int = 0, startPositionMs: Long = 0L) =
        play(parts, startAt, PlayAction.InOrder, kind = QueueKind.AUDIOBOOK, startPositionMs = startPositionMs)

    fun resume() = engine.play()
    fun pause() = engine.pause()
    fun seekTo(positionMs: Long) = engine.seekTo(positionMs)

    /** Empty the queue. */
    fun clear() {
        resolved = emptyList()
        // The engine is emptied after the publish, so observers never see the old queue with an
        // empty engine.
        publish(AudioPlayerState(repeat = _state.value.repeat)) // clearing forgets what was playing, never how to repeat it
        engine.setQueue(emptyList())
    }

    fun next() {
        val s = _state.value
        if (s.playOrder.isEmpty()) return
        when {
            s.cursor < s.playOrder.lastIndex -> moveTo(s.cursor + 1, Move.NEXT)
            // Manual Next at the last item wraps only for ALL. With ONE or OFF it does nothing.
            s.repeat == RepeatMode.ALL -> moveTo(0, Move.JUMP) // wrap to the top
            else -> return // end of queue, repeat off
        }
    }

    fun previous() {
        val s = _state.value
        if (s.playOrder.isEmpty()) return
        // Standard behaviour: past the restart threshold, Prev restarts the current track;
        // otherwise it steps to the previous track, or — with repeat on and no
        // predecessor — wraps to the bottom of the queue.
        if (engine.positionMs.value > RESTART_THRESHOLD_MS) {
            engine.seekTo(0L)
            return
        }
        when {
            s.cursor > 0 -> moveTo(s.cursor - 1, Move.PREVIOUS)
            s.repeat == RepeatMode.ALL -> moveTo(s.playOrder.lastIndex, Move.JUMP)
            else -> engine.seekTo(0L) // at the very start, repeat off
        }
    }

    /**
     * Jump to an item by its **queue** index: resolves it to its cursor position and jumps;
     * no-op if it isn't in the play order.
     */
    fun skipToQueueIndex(queueIndex: Int) {
        val cursor = _state.value.playOrder.indexOf(queueIndex)
        if (cursor >= 0) moveTo(cursor, Move.JUMP)
    }


    /**
     * The current item played out: apply the repeat/end policy and move to the next item.
     * Returns true if there's something to play next; false at a real end of queue.
     */
    fun onEndOfCurrentItem(): Boolean {
        val s = _state.value
        if (s.playOrder.isEmpty()) return false
        // Repeat ONE is checked before advancing, so the same item restarts and the cursor stays
        // put.
        if (s.repeat == RepeatMode.ONE) {
            engine.seekTo(0L)
            engine.play()
            return true
        }
        return when {
            s.cursor < s.playOrder.lastIndex -> { moveTo(s.cursor + 1, Move.NEXT); true }
            s.repeat == RepeatMode.ALL -> { moveTo(0, Move.JUMP); true }
            else -> false // end of the play order, repeat off
        }
    }

    /**
     * Turn shuffle on/off, **regenerating the order** so the remainder (from the current
     * track) reshuffles. The current track is kept: in shuffled order it comes first; back
     * in sequential order, playback continues from its real position. Idempotent.
     */
    fun setShuffle(on: Boolean) {
        val s = _state.value
        // Audiobook queues always play in order.
        if (s.kind == QueueKind.AUDIOBOOK) return
        // Asking for the current mode again changes nothing, and so does an empty queue.
        if (s.playOrder.isEmpty() || s.shuffled == on) return
        val currentIdx = s.currentQueueIndex
        // Example: 5 tracks with track 3 current gives an order starting [3, …] and cursor 0.
        // Turning shuffle off gives [0..4] and cursor 3.
        val order = if (on) shuffledOrder(s.queue.indices.toList(), currentIdx) else s.queue.indices.toList()
        val cursor = order.indexOf(currentIdx).coerceAtLeast(0)
        // This publish has to come before the engine items are built, because engineItem reads the
        // shuffled flag from the state to decide on album gain.
        publish(s.copy(playOrder = order, cursor = cursor, shuffled = on))
        // The new order keeps playing the current track from where it is, so the engine gets the
        // live position rather than zero.
        engine.setQueue(order.map { engineItem(resolved[it]) }, cursor, startPositionMs = engine.positionMs.value)
    }

    fun toggleShuffle() = setShuffle(!_state.value.shuffled)

    /** Set repeat mode; the final track's end then wraps (ALL), repeats (ONE), or ends (OFF). */
    fun setRepeat(mode: RepeatMode) {
        publish(_state.value.copy(repeat = mode))
        engine.setRepeatMode(mode)
    }

    /** Cycle OFF → ALL → ONE → OFF. */
    fun cycleRepeat() = setRepeat(
        when (_state.value.repeat) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        },
    )

    /**
     * Move the cursor and bring the engine to match: publishes first, then steps the engine
     * by [move] and resumes playback.
     */
    private fun moveTo(orderIndex: Int, move: Move) {
        // Publish first so the engine's cursor report that follows is already reflected and
        // mirrorCursor ignores it.
        publish(_state.value.copy(cursor = orderIndex))
        when (move) {
            Move.NEXT -> engine.next()
            Move.PREVIOUS -> engine.previous()
            Move.JUMP -> engine.skipTo(orderIndex)
        }
        engine.play() // a skip/advance resumes rather than leaving the track paused
    }

    private fun publish(next: AudioPlayerState) {
        _state.value = next
        raiseRevision()
    }

    private fun raiseRevision() {
        _revision.update { it + 1 }
    }

    /** How [moveTo] reaches the engine. */
    private enum class Move { NEXT, PREVIOUS, JUMP }

    /** Shuffled order with [anchor] first when it is among [indices], the rest shuffled. */
    private fun shuffledOrder(indices: List<Int>, anchor: Int): List<Int> {
        // The anchor is removed before shuffling. If it isn't among indices, the whole list is
        // shuffled.
        val rest = indices.filter { it != anchor }.toMutableList()
        // Fisher–Yates with the injected [random].
        for (i in rest.lastIndex downTo 1) {
            // j ranges over 0..i inclusive, so an element may stay where it is.
            val j = random.nextInt(i + 1)
            val t = rest[i]; rest[i] = rest[j]; rest[j] = t
        }
        return if (anchor in indices) listOf(anchor) + rest else rest
    }

    private fun engineItem(rt: Pair<AudioTrack, PlaybackTarget>): AudioEngineItem {
        val (t, target) = rt
        return AudioEngineItem(
            id = t.id,
            url = target.streamUrl,
            title = t.title,
            artist = t.artist,
            album = t.album,
            artUrl = t.artUrl,
            durationMs = t.durationMs.takeIf { it > 0 } ?: target.runtimeMs,
            normalizationGainDb = t.normalizationGainDb,
            // Album gain only while the album plays in order; shuffle ⇒ per-track fallback.
            albumNormalizationGainDb = queueAlbumGainDb.takeIf { queueFromAlbum && !_state.value.shuffled },
            headers = target.authHeaders,
            mimeType = AudioMimeTypes.forContainer(t.container),
        )
    }

    companion object {
        /** Past-this-position Prev restarts the track instead of stepping back. */
        const val RESTART_THRESHOLD_MS = 3_000L
    }
}
