package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/**
 * Seek bar drawn on a Canvas. Taps report through [onScrub]; drags report through
 * [onScrubStart] and [onScrubEnd].
 *
 * Drag is owned locally ([localFrac]): while dragging the bar shows the thumb position instead
 * of the caller's [fraction].
 *
 * [onScrub] fires on a tap with the tapped fraction (0..1). A drag only moves the local thumb and
 * reports its final fraction through [onScrubEnd] on release or cancel.
 */
@Composable
internal fun ScrubBar(
    fraction: Float,
    onScrubStart: () -> Unit,
    onScrub: (Float) -> Unit,
    onScrubEnd: (Float) -> Unit,
) {
    // Stable reads for the pointerInput scopes, which are keyed on Unit and capture once.
    val liveFraction = rememberUpdatedState(fraction)
    val onScrubStartNow by rememberUpdatedState(onScrubStart)
    val onScrubNow by rememberUpdatedState(onScrub)
    val onScrubEndNow by rememberUpdatedState(onScrubEnd)
    var localFrac by remember { mutableStateOf(fraction) }
    var dragging by remember { mutableStateOf(false) }
    // Tap-latch: a tap or drag release leaves the bar reflecting the TARGET until playback
    // catches it (within 0.004) or 8 s pass.
    val latchTargetState = remember { mutableStateOf<Float?>(null) }
    var latchTarget by latchTargetState
    // Direction the latch points. The catch-up test uses THIS direction, not a
    // target-vs-position comparison.
    val latchForwardState = remember { mutableStateOf(true) }
    val latchForward by latchForwardState
    // Keyed on fraction only, so a latch set while playback already sits at the target stays until
    // fraction changes again or the 8 s timeout fires.
    LaunchedEffect(fraction) {
        // Dismiss only when the player moves PAST the target in the latched direction, or
        // comes within 0.004 of it.
        val target = latchTarget
        // While dragging, the thumb drives the display, so catch-up checks are skipped.
        if (target != null && !dragging) {
            // Uses the latched direction, not where the target sits relative to playback. With a
            // forward latch at 0.5, the latch clears once fraction reaches 0.496.
            val caughtUp = if (latchForward) fraction >= target - 0.004f else fraction <= target + 0.004f
            if (caughtUp) latchTarget = null
        }
    }
    LaunchedEffect(latchTarget) {
        if (latchTarget != null) {
            // A new target relaunches this effect and restarts the full 8 s. Clearing the latch
            // early cancels the pending delay.
            kotlinx.coroutines.delay(8000)
            latchTarget = null
        }
    }
    // A live drag wins over the latch, and the latch wins over the caller's fraction.
    val shown = if (dragging) localFrac else latchTarget ?: fraction
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .pointerInput(Unit) {
                // Tap = jump to the tapped position.
                detectTapGestures { offset ->
                    val f = (offset.x / size.width).coerceIn(0f, 1f)
                    // Gets the State rather than a captured value, because this scope is keyed on
                    // Unit and a plain read would stay stale.
                    scrubLatchSeek(liveFraction, latchForwardState, latchTargetState, f)
                    onScrubNow(f)
                }
            }
            .pointerInput(Unit) {
                // The thumb follows the absolute pointer x, not summed deltas, and is clamped to
                // 0..1.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        latchTarget = null
                        localFrac = (offset.x / size.width).coerceIn(0f, 1f)
                        onScrubStartNow()
                    },
                    onDragEnd = {
                        scrubLatchSeek(liveFraction, latchForwardState, latchTargetState, localFrac)
                        onScrubEndNow(localFrac)
                        dragging = false
                    },
                    onDragCancel = {
                        scrubLatchSeek(liveFraction, latchForwardState, latchTargetState, localFrac)
                        onScrubEndNow(localFrac)
                        dragging = false
                    },
                ) { change, _ ->
                    localFrac = (change.position.x / size.width).coerceIn(0f, 1f)
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (dragging) 8.dp else 6.dp),
        ) {
            drawScrubTrack(shown, dragging, this)
        }
    }
}
