package com.calrolia.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private val Crimson = Color(0xFFC8102E)
private val White = Color(0xFFFFFFFF)
private val TrackRest = Color(0x59FFFFFF)

/** One chevron of the double chevron, centred on [cx], [shift] wide, pointing forward or back. */
internal fun DrawScope.drawDoubleChevronPart(color: Color, stroke: Stroke, forward: Boolean, shift: Float, h: Float, cx: Float) {
    val half = shift / 2f
    val tip = if (forward) cx + half else cx - half
    val tail = if (forward) cx - half else cx + half
    val path = Path().apply {
        moveTo(tail, h * 0.25f)
        lineTo(tip, h * 0.5f)
        lineTo(tail, h * 0.75f)
    }
    drawPath(path, color, style = stroke)
}

/**
 * Latches the scrub bar on [target]: the direction is forward when the target lies at or past
 * the live playback fraction, so the catch-up test knows which way playback must move.
 */
internal fun scrubLatchSeek(
    liveFraction: State<Float>,
    latchForward: MutableState<Boolean>,
    latchTarget: MutableState<Float?>,
    target: Float,
) {
    latchForward.value = target >= liveFraction.value
    latchTarget.value = target
}

/** The seek track: played part in crimson, the rest dim, and a thumb that grows while [dragging]. */
internal fun drawScrubTrack(fraction: Float, dragging: Boolean, scope: DrawScope) = with(scope) {
    val cy = size.height / 2f
    val thickness = size.height * 0.5f
    val x = size.width * fraction.coerceIn(0f, 1f)
    drawTrack(0f, size.width, cy, thickness, TrackRest)
    drawTrack(0f, x, cy, thickness, Crimson)
    drawCircle(if (dragging) White else Crimson, radius = size.height * if (dragging) 1f else 0.8f, center = Offset(x, cy))
}

internal fun setDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}

internal fun setSubtitleMenuOpen(subtitleMenuOpen: MutableState<Boolean>, value: Boolean) {
    subtitleMenuOpen.value = value
}

/** The chapters glyph: three list rows, each a dot and a line. */
internal fun DrawScope.drawChapters(color: Color) {
    val w = size.width
    val h = size.height
    val stroke = size.minDimension * 0.10f
    for (row in 0..2) {
        val y = h * (0.25f + row * 0.25f)
        drawCircle(color, radius = stroke * 0.7f, center = Offset(w * 0.16f, y))
        drawLine(color, Offset(w * 0.34f, y), Offset(w * 0.88f, y), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}
