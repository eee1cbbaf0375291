package com.calrolia.tv.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.NowPlayingChip

/**
 * The now-playing chip block. Shows the observed title / artist / position / play state of
 * [track] and opens the Now Playing screen through [music] when activated. The block itself is
 * a focus target; [requester] lets callers move focus onto it.
 *
 * When nothing is playing a bare 1dp spacer is rendered instead of the chip.
 */
@Composable
internal fun NowPlayingChipHost(
    music: BrowseMusic,
    track: AudioTrack?,
    focused: Boolean,
    requester: FocusRequester,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // These are collected even when the track is null, so the chip picks up the latest position
    // and state as soon as a track appears.
    val positionMs by music.positionMs.collectAsState()
    val playbackState by music.playbackState.collectAsState()

    // The requester sits before focusable() so it attaches to this box's focus target. The box
    // stays focusable even when no track is loaded, so callers can always move focus here.
    Box(
        modifier = modifier
            .focusRequester(requester)
            .focusProperties { canFocus = true }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no track there's nothing to show, so a spacer takes the chip's place.
        if (track != null) {
            NowPlayingChip(
                title = track.title,
                artist = track.artist,
                positionMs = positionMs,
                durationMs = track.durationMs,
                isPlaying = playbackState == AudioPlaybackState.PLAYING,
                focused = focused,
                scale = scale,
                onOpen = music.onOpenNowPlaying,
            )
        } else {
            // With no content the box would wrap to zero size. The 1dp spacer keeps it from
            // collapsing.
            Spacer(Modifier.size(1.dp))
        }
    }
}

@Composable
internal fun SidebarRow(
    label: String,
    selected: Boolean,
    font: FontFamily?,
    scale: Float,
    collectionType: String,
    onFocused: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so clickable keeps one interaction source across recompositions. With no
    // indication, the row's only focus visual comes from the focused flag.
    val interaction = remember { MutableInteractionSource() }
    var focused by remember { mutableStateOf(false) }
    SidebarRowContent(
        label,
        focused,
        selected,
        font,
        scale,
        collectionType,
        modifier
            .onFocusChanged {
                // The local flag follows both gain and loss of focus. onFocused fires only on
                // gain.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onActivate() },
            ),
    )
}
