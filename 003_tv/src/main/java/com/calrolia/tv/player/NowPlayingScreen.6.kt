/*
 * Draws the player's vector glyphs (skip, shuffle, repeat) and a circular progress ring by scaling
 * fixed fractional coordinates to the current DrawScope size, so each glyph fills whatever box it
 * is given. It also formats track times and works out clamped seek targets, which it hands to a
 * caller-supplied callback rather than seeking itself. Small private helpers read and write
 * MutableState holders of Zone and Control, and forward a control press to press.
 */
package com.calrolia.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Crimson colors the progress arc and Idle the faint base ring in drawChipRing.
 */
private val Crimson = Color(0xFF_C8_10_2E)
private val Idle = Color(0x66_C5_C5_C5)

/** Skip glyph: a triangle and a bar, mirrored when skipping backward. */
internal fun DrawScope.drawSkip(color: Color, forward: Boolean) {
    val w = size.width
    val h = size.height
    // Bar width is 14% of the box; the forward bar spans x 0.78 to 0.92.
    val bar = w * 0.14f
    if (forward) {
        drawPath(Path().apply {
            moveTo(w * 0.06f, h * 0.12f); lineTo(w * 0.06f, h * 0.88f); lineTo(w * 0.72f, h * 0.50f); close()
        }, color)
        drawRect(color, topLeft = Offset(w * 0.78f, h * 0.12f), size = Size(bar, h * 0.76f))
    } else {
        drawRect(color, topLeft = Offset(w * 0.08f, h * 0.12f), size = Size(bar, h * 0.76f))
        drawPath(Path().apply {
            // Backward mirrors forward as x to 1 − x: 0.06 becomes 0.94, 0.72 becomes 0.28, and
            // the bar at 0.08 mirrors the forward bar's right edge at 0.92.
            moveTo(w * 0.94f, h * 0.12f); lineTo(w * 0.94f, h * 0.88f); lineTo(w * 0.28f, h * 0.50f); close()
        }, color)
    }
}

internal fun DrawScope.drawShuffle(color: Color) {
    val w = size.width
    val h = size.height
    // Stroke width comes from minDimension so line weight stays even in non-square boxes.
    val s = Stroke(size.minDimension * 0.12f, cap = StrokeCap.Round)
    drawPath(Path().apply {
        moveTo(w * 0.06f, h * 0.26f); lineTo(w * 0.34f, h * 0.26f)
        lineTo(w * 0.72f, h * 0.74f); lineTo(w * 0.92f, h * 0.74f)
    }, color, style = s)
    drawPath(Path().apply {
        moveTo(w * 0.06f, h * 0.74f); lineTo(w * 0.34f, h * 0.74f)
        lineTo(w * 0.72f, h * 0.26f); lineTo(w * 0.92f, h * 0.26f)
    }, color, style = s)
    // Arrowheads sit on the right ends of the two crossing lines, at y 0.26 and 0.74.
    drawPath(Path().apply {
        moveTo(w * 0.78f, h * 0.14f); lineTo(w * 0.96f, h * 0.26f); lineTo(w * 0.78f, h * 0.38f); close()
    }, color)
    drawPath(Path().apply {
        moveTo(w * 0.78f, h * 0.62f); lineTo(w * 0.96f, h * 0.74f); lineTo(w * 0.78f, h * 0.86f); close()
    }, color)
}

internal fun DrawScope.drawRepeat(color: Color, one: Boolean) {
    val w = size.width
    val h = size.height
    // Computed once so the repeat-one bar below is as wide as the ring's line.
    val stroke = size.minDimension * 0.12f
    drawRoundRect(
        color,
        topLeft = Offset(w * 0.08f, h * 0.18f),
        size = Size(w * 0.84f, h * 0.64f),
        cornerRadius = CornerRadius(w * 0.24f),
        style = Stroke(stroke),
    )
    drawPath(Path().apply {
        // Arrowhead tip lands at (0.84, 0.18), on the rectangle's top edge.
        moveTo(w * 0.58f, h * 0.02f); lineTo(w * 0.84f, h * 0.18f); lineTo(w * 0.58f, h * 0.34f); close()
    }, color)
    if (one) {
        // The bar spans y 0.34 to 0.66, centred vertically.
        drawRect(color, topLeft = Offset(w * 0.46f, h * 0.34f), size = Size(stroke, h * 0.32f))
    }
}

/** m:ss, or h:mm:ss once it reaches an hour (named apart from the video overlay's private formatTime, which shares the package). */
internal fun formatTrackTime(ms: Long): String {
    // Zero and negative times both show "0:00".
    if (ms <= 0L) return "0:00"
    val totalSec = ms / 1000L
    val h = totalSec / 3600L
    val m = (totalSec % 3600L) / 60L
    val s = totalSec % 60L
    // Example: 3,725,000 ms is 3,725 s, so h=1, m=2, s=5 gives "1:02:05"; 65,000 ms gives "1:05".
    return when {
        h > 0L -> "$h:${m.twoDigits()}:${s.twoDigits()}"
        else -> "$m:${s.twoDigits()}"
    }
}

/** Seeks relative to the current position, clamped to the track when its length is known. */
internal fun seekBy(positionMs: Long, onSeekTo: (Long) -> Unit, durationMs: Long, deltaMs: Long) {
        // Example: position 3,000 with delta −10,000 gives −7,000, clamped to 0. A duration of
        // zero or less counts as unknown, so there is no upper clamp.
        val to = (positionMs + deltaMs).coerceAtLeast(0L)
        val capped = if (durationMs > 0L) to.coerceAtMost(durationMs) else to

        onSeekTo(capped)
    }

private fun Long.twoDigits(): String = this.toString().padStart(2, '0')

private fun seekFromFraction(onSeekTo: (Long) -> Unit, durationMs: Long, frac: Float) {
    // frac is not clamped: 0.5 of 200,000 ms seeks to 100,000.
    onSeekTo((durationMs * frac).toLong())
}

private fun pressControl(actions: NowPlayingActions,c: Control) {
    press(c, actions)
}

private fun read(d: MutableState<Zone>): Zone {
return d.value
}

private fun write(d: MutableState<Zone>, value: Zone) {
        d.value = value
    }

/**
 * JvmName keeps this overload from clashing with the Zone version, since both take MutableState
 * after type erasure.
 */
@JvmName("readControl")
private fun read(d: MutableState<Control>): Control {
return d.value
}

@JvmName("writeControl")
private fun write(d: MutableState<Control>, value: Control) {
    d.value = value
}

/** Draw the chip: faint ring with a crimson progress arc. */
internal fun DrawScope.drawChipRing(fraction: Float) {
// A radius of (minDimension − stroke)/2 keeps the stroke inside the bounds; the arc is inset by
// stroke/2 to match.
val stroke = size.minDimension * 0.11f
drawCircle(
    Idle,
    radius = (size.minDimension - stroke) / 2f,
    style = Stroke(stroke),
)
drawArc(
    Crimson,
    startAngle = -90f,
    sweepAngle = 360f * fraction,
    useCenter = false,
    topLeft = Offset(stroke / 2f, stroke / 2f),
    size = Size(size.width - stroke, size.height - stroke),
    style = Stroke(stroke, cap = StrokeCap.Round),
)
}
