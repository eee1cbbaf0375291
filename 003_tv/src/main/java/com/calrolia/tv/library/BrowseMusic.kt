package com.calrolia.tv.library

import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.AudioPlayerState
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.PlayAction
import kotlinx.coroutines.flow.StateFlow

/** Music player state and actions handed to Browse. */
data class BrowseMusic(
    val state: AudioPlayerState,
    /** The player's playback position in milliseconds. */
    val positionMs: StateFlow<Long>,
    val playbackState: StateFlow<AudioPlaybackState>,
    val onPlayTracks: (List<AudioTrack>, Int, PlayAction) -> Unit,
    val onPlayFolder: (String, String, PlayAction) -> Unit,
    val onOpenNowPlaying: () -> Unit,
    val onTogglePlayPause: () -> Unit,
    val onStop: () -> Unit,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
)
