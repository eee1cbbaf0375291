package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The volume bar: a row with a label, a draggable and tappable track with a filled canvas,
// and a percentage readout.
@Composable
internal fun VolumeBar(
    level: Float,
    scale: Float,
    font: FontFamily,
    onChange: (Float) -> Unit,
) {
    // Clamped so the fill width and the percentage stay within 0–100 even when level is out of
    // range.
    val frac = level.coerceIn(0f, 1f)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("VOLUME", color = Dim, fontFamily = font, fontSize = (36f * scale).sp)
        Spacer(Modifier.width((28f * scale).dp))
        // Tall touch target, thin visual track.
        Box(
            Modifier
                .weight(1f)
                .height((48f * scale).dp)
                .trackFractionInput(onChange),
            contentAlignment = Alignment.CenterStart,
        ) {
            Canvas(Modifier.fillMaxWidth().height((10f * scale).dp)) {
                drawRect(Color(0xFF2A2A2A), size = size)
                drawRect(WW, size = size.copy(width = size.width * frac))
            }
        }
        Spacer(Modifier.width((28f * scale).dp))
        // toInt truncates, so 0.999 reads as 99%.
        Text("${(frac * 100).toInt()}%", color = Dim, fontFamily = font, fontSize = (36f * scale).sp)
    }
}

/** A track's tap and drag, reported as the fraction of its width under the pointer (the volume bar's and the scrub bar's). */
internal fun Modifier.trackFractionInput(onChange: (Float) -> Unit): Modifier = this.composed {
    val currentOnChange = rememberUpdatedState(onChange)
    Modifier
        .pointerInput(Unit) {
            // A tap maps its x offset to a level: at 150 px on a 600 px track it reports
            // 0.25.
            detectTapGestures { off -> currentOnChange.value((off.x / size.width).coerceIn(0f, 1f)) }
        }
        .pointerInput(Unit) {
            // Uses the pointer's absolute position rather than the drag delta, so the
            // level follows the finger. It is clamped because a drag can leave the track.
            detectHorizontalDragGestures { change, _ ->
                currentOnChange.value((change.position.x / size.width).coerceIn(0f, 1f))
            }
        }
}

private val Dim = Color(0xCCC5C5C5)

// The volume level fill.
private val WW = Color(0xFFFFFFFF)
