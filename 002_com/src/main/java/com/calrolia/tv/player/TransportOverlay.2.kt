/*
 * Draws a 64dp crimson disc that brightens on hover and shows a white triangle when paused or two
 * white bars when playing. Hover state flows from the hoverable modifier through a shared
 * interaction source into the background colour, while taps call onClick directly. The button
 * keeps no playing state, so the caller must flip isPlaying.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Accent colours of the play/pause button: [Crimson] at rest, [CrimsonBright] while hovered.
 */
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)
@Composable
internal fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; a new one on each pass would lose the
    // hover state.
    val interactionSource = remember { MutableInteractionSource() }
    // Hover-only highlight: hoverable feeds the hover state, and pointerInput
    // handles the click.
    val hovered by interactionSource.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(if (hovered) CrimsonBright else Crimson)
            .hoverable(interactionSource = interactionSource)
            .pointerInput(Unit) { detectTapGestures { onClick() } },
        contentAlignment = Alignment.Center,
    ) {
        // The 26dp icon is centred in the 64dp disc, and every coordinate below is a fraction of
        // its own width and height.
        Canvas(modifier = Modifier.size(26.dp)) {
            val w = size.width
            val h = size.height
            if (isPlaying) {
                // Each bar is 26% wide: the first spans 16–42% and the second 58–84%, leaving a
                // 16% gap between them and equal 16% margins at both sides.
                val bar = w * 0.26f
                drawRect(Color.White, topLeft = Offset(w * 0.16f, 0f), size = Size(bar, h))
                drawRect(Color.White, topLeft = Offset(w * 0.58f, 0f), size = Size(bar, h))
            } else {
                val path = Path().apply {
                    // The triangle's left edge sits at 14% of the width and its tip at 90% at half
                    // height.
                    moveTo(w * 0.14f, 0f)
                    lineTo(w * 0.90f, h / 2f)
                    lineTo(w * 0.14f, h)
                    close()
                }
                drawPath(path, Color.White)
            }
        }
    }
}
