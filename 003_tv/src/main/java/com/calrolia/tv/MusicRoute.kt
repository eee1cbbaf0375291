package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.calrolia.stubs.audio.StandInAudioOutput
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.library.BrowseMusic
import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.player.AudioFlow
import com.calrolia.tv.player.AudioOutput
import com.calrolia.tv.player.DeviceAudioEngine
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
): AudioFlow {
    val flow = AudioFlow(DeviceAudioEngine(output, scope), bundle.audio, bundle.playback, scope)
    scope.launch { prefs.volumeNormalizationFlow.collect(flow::setVolumeNormalization) }
    return flow
}

/** What the library wall's music rows and chip call: [flow]'s state, and its actions over [catalog]. */
@Composable
fun rememberBrowseMusic(
    flow: AudioFlow,
    catalog: MediaCatalog,
    scope: CoroutineScope,
    onOpenNowPlaying: () -> Unit,
): BrowseMusic {
    val state by flow.state.collectAsState()
    return BrowseMusic(
        state = state,
        positionMs = flow.positionMs,
        playbackState = flow.playbackState,
        onPlayTracks = { tracks, start, action -> scope.playing { flow.controller.play(tracks, start, action) } },
        onPlayFolder = { id, kind, action ->
            scope.playing { flow.controller.playFolder(CatalogAudioFolders(catalog, id, kind), id, action) }
        },
        onOpenNowPlaying = onOpenNowPlaying,
        onTogglePlayPause = flow::togglePlayPause,
        onStop = flow::stop,
        onNext = flow.controller::next,
        onPrevious = flow.controller::previous,
    )
}

/** Starts a queue; a server that cannot be reached leaves what was playing and says why. */
private fun CoroutineScope.playing(start: suspend () -> Unit) {
    launch { runCatching { start() }.onFailure { println("calrolia music: cannot play: $it") } }
}
