package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolia.stubs.audio.StandInAudioOutput
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.library.BrowseMusic
import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.library.MusicList
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.player.AudioFlow
import com.calrolia.tv.player.AudioOutput
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.DeviceAudioEngine
import com.calrolia.tv.player.MusicMediaKeys
import com.calrolia.tv.player.MusicMediaKeys.MediaKey
import com.calrolia.tv.player.MusicMediaKeys.MediaKeyAction
import com.calrolia.tv.player.MusicScreensaverController
import com.calrolia.tv.player.MusicScreensaverOverlay
import com.calrolia.tv.player.MusicSpaceKey
import com.calrolia.tv.player.PlayAction
import com.calrolia.tv.player.NowPlayingScreen
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The program's music player: the [flow] the screens drive, on the [engine] that holds the volume. */
class MusicPlayer(val flow: AudioFlow, val engine: DeviceAudioEngine, val scope: CoroutineScope) {
    /** The screensaver that covers the screen while music plays and nobody touches anything. */
    val screensaver = MusicScreensaverController()
}

/**
 * The program's music player over [bundle]: the engine on the sound device [output], the queue,
 * the reports to the server, and the saved loudness-normalization setting. [scope] lives as long
 * as the source does.
 */
fun musicPlayer(
    bundle: MediaSourceBundle,
    prefs: AppPrefs,
    scope: CoroutineScope,
    output: AudioOutput = StandInAudioOutput(),
): MusicPlayer {
    // With a player in the program, the detail page offers Play on tracks, albums and audiobooks.
    PlayableMedia.audioSupported = true
    PlayableMedia.audiobooksSupported = true
    val engine = DeviceAudioEngine(output, scope)
    val flow = AudioFlow(engine, bundle.audio, bundle.playback, scope)
    scope.launch { prefs.volumeNormalizationFlow.collect(flow::setVolumeNormalization) }
    return MusicPlayer(flow, engine, scope)
}

/** [musicPlayer] for as long as [bundle] is the source; released after. */
@Composable
fun rememberMusicPlayer(bundle: MediaSourceBundle, prefs: AppPrefs): MusicPlayer {
    val player = remember(bundle) { musicPlayer(bundle, prefs, CoroutineScope(SupervisorJob() + Dispatchers.Default)) }
    DisposableEffect(player) {
        onDispose {
            player.flow.release()
            player.scope.cancel()
        }
    }
    return player
}

/** What the library wall's music rows and chip call: [player]'s state, and its actions over [catalog]. */
@Composable
fun rememberBrowseMusic(player: MusicPlayer, catalog: MediaCatalog, onOpenNowPlaying: () -> Unit): BrowseMusic {
    val flow = player.flow
    val state by flow.state.collectAsState()
    return BrowseMusic(
        state = state,
        positionMs = flow.positionMs,
        playbackState = flow.playbackState,
        onPlayTracks = { tracks, start, action -> player.playing { flow.controller.play(tracks, start, action) } },
        onPlayFolder = { id, kind, action ->
            player.playing { flow.controller.playFolder(CatalogAudioFolders(catalog, id, kind), id, action) }
        },
        onOpenNowPlaying = onOpenNowPlaying,
        onTogglePlayPause = flow::togglePlayPause,
        onStop = flow::stop,
        onNext = flow.controller::next,
        onPrevious = flow.controller::previous,
    )
}

/** Starts a queue; a server that cannot be reached leaves what was playing and says why. */
private fun MusicPlayer.playing(start: suspend () -> Unit) {
    scope.launch { runCatching { start() }.onFailure { println("calrolia music: cannot play: $it") } }
}

/**
 * Plays the audiobook [bookId] (of kind [kind]) from where the listener left off: its parts in
 * order from the part [Audiobooks.resumeAt] names, or a single-file book from its own position.
 * [fromStart] (the detail page's Start over) plays it from the beginning of its first part.
 */
suspend fun MusicPlayer.playAudiobook(catalog: MediaCatalog, bookId: String, kind: String?, fromStart: Boolean = false) {
    // A part's card says only that it was left part-way; its detail holds the place.
    val parts = Audiobooks.partsOf(catalog.allChildren(bookId, parentKind = kind))
        .map { if (it.paused) it.copy(resumePositionMs = catalog.itemDetail(it.id)?.resumePositionMs ?: 0L) else it }
    if (parts.isNotEmpty()) {
        val resume = Audiobooks.resumeAt(parts).takeUnless { fromStart }
        flow.controller.playAudiobook(Audiobooks.toQueue(parts), resume?.partIndex ?: 0, resume?.positionMs ?: 0L)
    } else {
        val detail = catalog.itemDetail(bookId) ?: return
        val resume = Audiobooks.resumeOf(detail).takeUnless { fromStart }
        flow.controller.playAudiobook(Audiobooks.toQueue(detail), 0, resume?.positionMs ?: 0L)
    }
}

/**
 * The detail page's Play for [item] when it is something to listen to: an audiobook from where the
 * listener left off (from its beginning when [startMs] is 0, the page's Start over), a track on its
 * own, an album or artist as a folder. False for anything else (a film, an episode), which goes to
 * the video player.
 */
fun MusicPlayer.playDetail(catalog: MediaCatalog, item: MediaDetail, startMs: Long = -1L): Boolean {
    when {
        Audiobooks.isAudiobook(item.itemType) -> playing { playAudiobook(catalog, item.id, item.itemType, fromStart = startMs == 0L) }
        PlayableMedia.isAudioTrack(item.itemType) ->
            playing { flow.controller.play(listOf(MusicList.toAudioTrack(item)), 0, PlayAction.InOrder) }
        PlayableMedia.normalizeKind(item.itemType) in MUSIC_FOLDERS ->
            playing { flow.controller.playFolder(CatalogAudioFolders(catalog, item.id, item.itemType), item.id, PlayAction(false, true)) }
        else -> return false
    }
    return true
}

private val MUSIC_FOLDERS = setOf("MUSICALBUM", "MUSICARTIST")

/** Now Playing over [player]; Back, and Stop after stopping, go [onBack]. */
@Composable
fun NowPlayingRoute(player: MusicPlayer, onBack: () -> Unit) {
    val flow = player.flow
    val state by flow.state.collectAsState()
    val position by flow.positionMs.collectAsState()
    val playback by flow.playbackState.collectAsState()
    val volume by player.engine.volume.collectAsState()
    NowPlayingScreen(
        state = state,
        positionMs = position,
        isPlaying = playback == AudioPlaybackState.PLAYING,
        onPlayPause = flow::togglePlayPause,
        onPrevious = flow.controller::previous,
        onNext = flow.controller::next,
        onToggleShuffle = flow.controller::toggleShuffle,
        onCycleRepeat = flow.controller::cycleRepeat,
        onSeekTo = flow.controller::seekTo,
        onStop = { flow.stop(); onBack() },
        onBack = onBack,
        volume = volume,
        onVolumeChange = player.engine::setVolume,
    )
}

/**
 * Space and the media keys that nothing on screen took (a text field keeps its Space), for the
 * window's root `onKeyEvent`. True when the music player answered.
 */
fun MusicPlayer.onKey(event: KeyEvent, videoPlayerOnScreen: Boolean): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val queueLoaded = !flow.state.value.isEmpty
    if (event.key == Key.Spacebar) {
        val space = MusicSpaceKey.SpaceKeyState(videoPlayerOnScreen, textEntryFocused = false, queueLoaded = queueLoaded)
        if (MusicSpaceKey.action(space) == MusicSpaceKey.Action.TogglePlayPause) flow.togglePlayPause()
        return MusicSpaceKey.consumes(space)
    }
    val key = MEDIA_KEYS[event.key] ?: return false
    when (MusicMediaKeys.hostAction(key, MusicMediaKeys.MediaKeyState(videoPlayerOnScreen, queueLoaded))) {
        MediaKeyAction.None -> return false
        MediaKeyAction.Toggle -> flow.togglePlayPause()
        MediaKeyAction.Resume -> flow.controller.resume()
        MediaKeyAction.Pause -> flow.controller.pause()
        MediaKeyAction.Stop -> flow.stop()
        MediaKeyAction.Next -> flow.controller.next()
        MediaKeyAction.Previous -> flow.controller.previous()
    }
    return true
}

private val MEDIA_KEYS = mapOf(
    Key.MediaPlayPause to MediaKey.PlayPause,
    Key.MediaPlay to MediaKey.Play,
    Key.MediaPause to MediaKey.Pause,
    Key.MediaStop to MediaKey.Stop,
    Key.MediaNext to MediaKey.Next,
    Key.MediaPrevious to MediaKey.Previous,
)

/**
 * The window's keys: each one first wakes (and is then swallowed by) the music screensaver or
 * re-arms it; the keys that nothing on screen took go to the music player that [Install] put in.
 */
object MusicKeys {
    @Volatile private var answer: (KeyEvent) -> Boolean = { false }
    @Volatile private var wake: (KeyEvent) -> Boolean = { false }

    /** For the window's `onPreviewKeyEvent`. */
    fun preview(event: KeyEvent): Boolean = wake(event)

    /** For the window's `onKeyEvent`. */
    fun dispatch(event: KeyEvent): Boolean = answer(event)

    /** Routes the keys to [player] while this is composed; a video player on screen keeps its own. */
    @Composable
    fun Install(player: MusicPlayer, videoPlayerOnScreen: Boolean) {
        val video by rememberUpdatedState(videoPlayerOnScreen)
        DisposableEffect(player) {
            answer = { player.onKey(it, video) }
            wake = { player.screensaver.interceptKeyEvent(it.type) }
            onDispose {
                answer = { false }
                wake = { false }
            }
        }
    }
}

/** The music screensaver over the whole window, while [player] plays and [surfaceAllows] it. */
@Composable
fun MusicScreensaverRoute(player: MusicPlayer, surfaceAllows: Boolean) {
    val state by player.flow.state.collectAsState()
    val playback by player.flow.playbackState.collectAsState()
    MusicScreensaverOverlay(state.current, playback, surfaceAllows, player.screensaver)
}
