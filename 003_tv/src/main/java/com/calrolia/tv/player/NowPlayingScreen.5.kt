/*
 * Renders the transport controls as one horizontal row with a glyph for every Control entry. Each
 * glyph's selected, lit and dimmed flags and its size come from the playback state and metrics
 * passed in, and a press reports which control was hit.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out the row of transport controls: each control's glyph is highlighted when selected,
// lit when its mode is active and dimmed when the action is unavailable.
@Composable
internal fun ControlRow(
    selected: Control?,
    isPlaying: Boolean,
    shuffled: Boolean,
    repeat: RepeatMode,
    enabledPrevious: Boolean,
    enabledNext: Boolean,
    metrics: NowPlayingMetrics,
    onPress: (Control) -> Unit,
) {
    // The one scale factor multiplies gap, glyph and primary sizes before they become dp, so the
    // whole row grows or shrinks together.
    val s = metrics.scale
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Controls appear in enum declaration order, and a spacer goes only before non-first
        // entries, so n controls get n-1 gaps.
        Control.entries.forEachIndexed { index, control ->
            if (index > 0) Spacer(Modifier.width((metrics.gap * s).dp))

            val on = when (control) {
                Control.Shuffle -> shuffled
                // Repeat is lit for any mode other than OFF, including ONE.
                Control.Repeat -> repeat != RepeatMode.OFF
                else -> false
            }
            // Only Previous and Next can be dimmed, each by its own flag.
            val dimmed = (control == Control.Previous && !enabledPrevious) ||
                (control == Control.Next && !enabledNext)
            // PlayPause alone uses the primary size; for example, primary 48 at scale 1.5 gives
            // 72.dp.
            val size = ((if (control == Control.PlayPause) metrics.primary else metrics.glyph) * s).dp

            TransportGlyph(
                selected = control == selected,
                on = on,
                dimmed = dimmed,
                size = size,
                onPress = { onPress(control) },
            ) { tint ->
                when (control) {
                    Control.Shuffle -> drawShuffle(tint)
                    Control.Previous -> drawSkip(tint, forward = false)
                    Control.PlayPause -> if (isPlaying) drawPauseGlyph(tint) else drawPlayGlyph(tint)
                    Control.Stop -> drawStopGlyph(tint)
                    Control.Next -> drawSkip(tint, forward = true)
                    // The second argument is true only for RepeatMode.ONE.
                    Control.Repeat -> drawRepeat(tint, repeat == RepeatMode.ONE)
                }
            }
        }
    }
}
