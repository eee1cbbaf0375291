/*
 * Draws a full-screen TV now-playing view for the current track and turns remote and keyboard keys
 * into playback callbacks. Every padding, spacer and font size is multiplied by one scale factor,
 * which nowPlayingMetrics derives from the window's container size. The outer Box holds focus and
 * sees each key event in preview before its children. Media and back keys act at once, while arrow
 * keys move between two zones, the scrub bar and the control row, and step through the controls
 * within the row. The zone and the selected control live in composition state and decide which
 * part is highlighted, and a queue position label shows at the top right whenever the queue has
 * entries.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.home.calroliaFontFamily

private val White = Color(0xFFFFFFFF)

private val Crimson = Color(0xFFC8102E)


/**
 * The CC alpha makes this grey partly transparent; it is used for secondary text such as the
 * album, the duration and the queue position.
 */
private val Dim = Color(0xCCC5C5C5)

private val Plate = Color(0xFF0A0B0D)


/**
 * Holds no playback state of its own: position, play state and volume come in as parameters, and
 * every change goes out through a callback. The volume bar appears only when volume and
 * onVolumeChange are both non-null.
 */
@Composable
fun NowPlayingScreen(
    state: AudioPlayerState,
    positionMs: Long,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    volume: Float? = null,
    onVolumeChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val font = calroliaFontFamily()
    val track = state.current

    // Navigation starts in the controls zone with PlayPause selected. These values survive
    // recomposition and reset only when the screen leaves composition.
    var zone by remember { mutableStateOf(Zone.Controls) }
    var control by remember { mutableStateOf(Control.PlayPause) }
    val focusReq = remember { FocusRequester() }
    // runCatching discards any exception from the focus request, so the screen still composes;
    // without focus, though, key events never reach onKey.
    LaunchedEffect(Unit) { runCatching { focusReq.requestFocus() } }

    // Scale the layout off the real container size.
    val density = LocalDensity.current
    // containerSize is in pixels, so each side is converted to dp through the current density
    // before nowPlayingMetrics sees it.
    val container = LocalWindowInfo.current.containerSize
    val m = nowPlayingMetrics(
        viewportWidthDp = with(density) { container.width.toDp() }.value,
        viewportHeightDp = with(density) { container.height.toDp() }.value,
    )
    // For example, s = 0.5 turns the 144 horizontal padding into 72 dp and a 56 sp artist line
    // into 28 sp.
    val s = m.scale
    // A missing track or a non-positive duration becomes 0. For example, durationMs = -1 gives 0,
    // and seekBy and the scrub bar both receive that value.
    val durationMs = track?.durationMs?.takeIf { it > 0 } ?: 0L
    val actions = NowPlayingActions(onPlayPause, onPrevious, onNext, onToggleShuffle, onCycleRepeat, onStop, onBack)

    // Media keys and back are handled first, then navigation within the focused zone.
    val onKey = remember(positionMs, onPlayPause, onPrevious, onNext, onSeekTo, durationMs, onBack, actions) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                // Only KeyDown acts. Returning false for key-up lets the event pass on, so each
                // press fires once.
                false
            } else {
                when (event.key) {
                    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                        onPlayPause(); true
                    }

                    Key.MediaNext, Key.MediaSkipForward -> {
                        onNext(); true
                    }

                    Key.MediaPrevious, Key.MediaSkipBackward -> {
                        onPrevious(); true
                    }

                    // Fast-forward and rewind step 10 seconds in either direction from positionMs.
                    // Any limit on the result is left to seekBy.
                    Key.MediaFastForward -> {
                        seekBy(positionMs, onSeekTo, durationMs, 10_000L); true
                    }

                    Key.MediaRewind -> {
                        seekBy(positionMs, onSeekTo, durationMs, -10_000L); true
                    }

                    // Escape and Backspace act as Back, so a plain keyboard can leave the screen.
                    Key.Escape, Key.Back, Key.Backspace -> {
                        onBack(); true
                    }

                    else -> when (zone) {
                        // In the seek zone, left and right step 10 seconds and down returns to the
                        // controls. Centre still toggles play rather than confirming a seek.
                        Zone.Seek -> when (event.key) {
                            Key.DirectionLeft -> {
                                seekBy(positionMs, onSeekTo, durationMs, -10_000L); true
                            }

                            Key.DirectionRight -> {
                                seekBy(positionMs, onSeekTo, durationMs, 10_000L); true
                            }

                            Key.DirectionDown -> {
                                zone = Zone.Controls; true
                            }

                            Key.DirectionUp -> true // Nothing above the scrub bar; swallow the key.

                            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                onPlayPause(); true
                            }

                            else -> false
                        }

                        Zone.Controls -> when (event.key) {
                            Key.DirectionLeft -> {
                                // Movement is clamped and does not wrap. For example, from ordinal
                                // 0 the index -1 is coerced back to 0, so the first control stays
                                // selected.
                                control =
                                    Control.entries[(control.ordinal - 1).coerceAtLeast(0)]; true
                            }

                            // Clamped at lastIndex in the same way, so pressing right on the last
                            // control changes nothing.
                            Key.DirectionRight -> {
                                control =
                                    Control.entries[(control.ordinal + 1).coerceAtMost(Control.entries.lastIndex)]
                                true
                            }

                            Key.DirectionUp -> {
                                zone = Zone.Seek; true
                            }

                            Key.DirectionDown -> true // Nothing below the controls; swallow the key.

                            // Enter runs whichever control is selected through press, the same
                            // path ControlRow uses.
                            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                press(control, actions); true
                            }

                            else -> false
                        }
                    }
                }
            }
        }
    }

    // focusRequester comes before focusable so the requester attaches to this focus target.
    // onPreviewKeyEvent runs before any child handler, and a true result consumes the key.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Plate)
            .focusRequester(focusReq)
            .focusable()
            .onPreviewKeyEvent(onKey),
    ) {
        // Album art, then the text column beside it.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (144f * s).dp, vertical = (112f * s).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The art is a square whose side is m.artSide times the scale. It gets an empty title
            // when no track is loaded.
            AlbumArt(
                artUrl = track?.artUrl,
                title = track?.title.orEmpty(),
                scale = s,
                modifier = Modifier.size((m.artSide * s).dp),
            )

            Spacer(Modifier.width((112f * s).dp))

            // Text column, vertically centred.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long titles scroll as a marquee.
                Text(
                    text = track?.title.orEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .basicMarquee(Int.MAX_VALUE),
                    color = White,
                    fontSize = (TITLE_SP * s).sp,
                    fontFamily = font,
                    lineHeight = titleLineHeightSp(TITLE_SP * s).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(Modifier.height((20f * s).dp))

                Text(
                    text = track?.artist.orEmpty(),
                    color = Crimson,
                    fontSize = (56f * s).sp,
                    fontFamily = font,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // Both the spacer and the album line are skipped when the track is null or its
                // album is null or blank.
                if (!track?.album.isNullOrBlank()) {
                    Spacer(Modifier.height((8f * s).dp))
                    Text(
                        text = track?.album.orEmpty(),
                        color = Dim,
                        fontSize = (48f * s).sp,
                        fontFamily = font,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                Spacer(Modifier.height((72f * s).dp))

                // Remembered so the callback stays stable across recompositions.
                val onSeek = remember(onSeekTo, durationMs) {
                    { fraction: Float -> onSeekTo((fraction * durationMs).toLong()) }
                }
                // onSeek maps a fraction of the bar to milliseconds. For example, 0.25 of 240,000
                // ms seeks to 60,000, and with a duration of 0 every fraction seeks to 0. The
                // seeking flag marks the bar while the seek zone has focus.
                ScrubBar(
                    positionMs = positionMs,
                    durationMs = durationMs,
                    seeking = zone == Zone.Seek,
                    scale = s,
                    onSeek = onSeek
                )

                Spacer(Modifier.height((20f * s).dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The elapsed time sits at the left edge and the total at the right, pushed
                    // apart by the weighted spacer.
                    Text(
                        text = formatTrackTime(positionMs),
                        color = White,
                        fontSize = (48f * s).sp,
                        fontFamily = font
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = formatTrackTime(durationMs),
                        color = Dim,
                        fontSize = (48f * s).sp,
                        fontFamily = font

                    )
                }

                Spacer(Modifier.height((64f * s).dp))

                // Highlight a control only while the controls zone has focus.
                val selectedControl = if (zone == Zone.Controls) control else null

                // Routes ControlRow presses through the same press call that Enter uses, so both
                // inputs trigger the same action.
                val onSelect = remember(actions) {{ c: Control -> press(c, actions) }}
                ControlRow(
                    selected = selectedControl,
                    isPlaying = isPlaying,
                    shuffled = state.shuffled,
                    repeat = state.repeat,
                    enabledPrevious = state.hasPrevious,
                    enabledNext = state.hasNext,
                    metrics = m,
                    onPress = onSelect,
                )

                // Volume bar below the controls, only when volume is available.
                if (volume != null && onVolumeChange != null) {
                    Spacer(Modifier.height((44f * s).dp))
                    VolumeBar(
                        level = volume,
                        scale = s,
                        font = font,
                        onChange = onVolumeChange
                    )
                }
            }
        }

        // Position in the queue.
        if (state.queue.isNotEmpty()) {
            // The number is the current entry's place in playOrder, not in the queue. For example,
            // playOrder [2, 0, 1] with currentQueueIndex 0 shows "2 OF 3". If the index is absent
            // from playOrder, indexOf returns -1 and the label reads "0 OF n".
            Text(
                text = "${state.playOrder.indexOf(state.currentQueueIndex) + 1} OF ${state.queue.size}",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = (80f * s).dp, end = (144f * s).dp),
                color = Dim,
                fontSize = (44f * s).sp,
                fontFamily = font
            )
        }
    }
}

/**
 * Returns a fixed value of 386, whatever the metrics or scale.
 */
fun chipWidthUnits(): Float = 386f
