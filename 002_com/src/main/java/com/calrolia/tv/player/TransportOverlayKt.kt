/*
 * Draws a fading playback overlay whose scrub bar and time label come from the position and
 * duration in TransportState, above a row of play/pause, elapsed/total time and optional captions,
 * picture-in-picture and fullscreen buttons. Each optional button appears only when its callback
 * or data is supplied. Scrub gestures are passed to the caller through onSeek and
 * onDraggingChange, and the overlay holds its own small remembered UI flags.
 */
package com.calrolia.tv.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TransportOverlay(
    visible: Boolean,
    state: TransportState,
    onSeek: (Float) -> Unit,
    onPlayPause: () -> Unit,
    modifier: Modifier = Modifier,
    font: FontFamily = FontFamily.Default,
    subtitleChoices: List<SubtitleChoice> = emptyList(),
    onSelectSubtitle: ((String?) -> Unit)? = null,
    activeSubtitleId: String? = null,
    subtitleKeyHint: String? = null,
    onTogglePip: (() -> Unit)? = null,
    onToggleFullscreen: (() -> Unit)? = null,
    onDraggingChange: ((Boolean) -> Unit)? = null,
    onToggleSubtitleMenu: (() -> Unit)? = null,
) {
    // Remembered outside AnimatedVisibility, so the flag keeps its value while the overlay fades
    // out and back in, and resets only if the whole composable leaves composition.
    var subtitleMenuOpen by remember { mutableStateOf(false) }
    // Whether a scrub drag is in progress.
    var dragging by remember { mutableStateOf(false) }
    AnimatedVisibility(
        modifier = modifier,
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The gradient runs from transparent at the top to mostly opaque black at the bottom, so
        // the controls stay readable over video; the two padding calls stack.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0xE6000000))
                    )
                )
                .padding(horizontal = 48.dp)
                .padding(top = 64.dp, bottom = 36.dp)
        ) {
            // Example: position 30000 ms of 120000 ms gives 0.25, and a position past the end
            // clamps to 1. A zero or negative duration skips the division, which would otherwise
            // give Infinity or NaN, and shows an empty bar.
            val fraction = if (state.durationMs > 0L) {
                (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
            } else {
                0f
            }

            // onSeek runs on every scrub move and once more on release with the final progress, so
            // the caller always gets the end position. The dragging flag and onDraggingChange are
            // set before the first seek and cleared before the last.
            ScrubBar(
                fraction = fraction,
                onScrubStart = { dragging = true; onDraggingChange?.invoke(true) },
                onScrub = { progress ->
                    onSeek(progress)
                },
                onScrubEnd = { progress ->
                    dragging = false
                    onDraggingChange?.invoke(false)
                    onSeek(progress)
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PlayPauseButton(isPlaying = state.isPlaying, onClick = onPlayPause)
                Spacer(modifier = Modifier.width(20.dp))
                val time = "${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}"
                Text(
                    text = time,
                    color = DimTime,
                    fontFamily = font,
                    fontSize = 24.sp
                )
                // The weighted spacer takes all leftover width, pushing the following buttons to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // Captions control: a button toggling the subtitle menu when a selection
                // callback is given, otherwise a hint for the subtitle key.
                if (subtitleChoices.isNotEmpty() && onSelectSubtitle != null) {
                    // The explicit trailing Unit gives the lambda the type () -> Unit that
                    // GlyphButton expects. remember keeps the same lambda instance across
                    // recompositions.
                    val toggleSubtitleMenu = remember {
                        { subtitleMenuOpen = !subtitleMenuOpen; onToggleSubtitleMenu?.invoke(); Unit }
                    }
                    GlyphButton(
                        onClick = toggleSubtitleMenu,
                        size = 40.dp,
                        glyph = { drawCaptions(it) }
                    )
                } else if (subtitleChoices.isNotEmpty() && subtitleKeyHint != null) {
                    // Marked active whenever any subtitle id is selected, whichever track it is.
                    SubtitleKeyAffordance(
                        keyLabel = subtitleKeyHint,
                        active = activeSubtitleId != null,
                        font = font
                    )
                }
                if (onTogglePip != null) {
                    GlyphButton(
                        onClick = onTogglePip,
                        size = 40.dp,
                        glyph = { drawPip(it) }
                    )
                }
                if (onToggleFullscreen != null) {
                    GlyphButton(
                        onClick = onToggleFullscreen,
                        size = 40.dp,
                        glyph = {
                            if (state.isFullscreen) drawFullscreenExit(it)
                            else drawFullscreen(it)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A light grey with alpha 0xCC, so the time text is slightly translucent.
 */
private val DimTime = Color(0xCCC5C5C5)
