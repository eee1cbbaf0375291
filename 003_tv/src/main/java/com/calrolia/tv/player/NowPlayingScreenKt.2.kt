package com.calrolia.tv.player

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private val White = Color(4294967295)

private val Crimson = Color(4291301422)

// Icon drawn inside the now-playing chip.
internal fun DrawScope.drawChipGlyph(isPlaying: Boolean) {
    if (isPlaying) {
        drawPlayGlyph(White)
    } else {
        drawPauseGlyph(White)
    }
}

// Scrub bar: dim full-width track, crimson progress up to fraction, and a thumb that grows while active.
internal fun DrawScope.drawScrubTrack(fraction: Float, active: Boolean, scale: Float) {
    // Half the height is both the corner radius, giving pill ends, and the thumb's vertical
    // center.
    val cy = size.height / 2f
    // Track first, progress over it, thumb last so it stays on top.
    drawRoundRect(
        color = White.copy(alpha = 0.24f),
        topLeft = Offset(0f, 0f),
        size = Size(size.width, size.height),
        cornerRadius = CornerRadius(cy, cy)
    )
    drawRoundRect(
        color = Crimson,
        topLeft = Offset(0f, 0f),
        size = Size(size.width * fraction, size.height),
        cornerRadius = CornerRadius(cy, cy)
    )
    // Fraction is not clamped; at 0.5 on a 400px track the thumb centers at 200px.
    drawCircle(
        color = if (active) Crimson else White,
        radius = ((if (active) 26f else 18f) * scale).dp.toPx(),
        center = Offset(size.width * fraction, cy)
    )
}

// Volume bar: dim full-width track, crimson level up to fraction, and a white thumb.
private fun DrawScope.drawVolumeTrack(fraction: Float, scale: Float) {
    val cy = size.height / 2f
    drawRoundRect(
        color = White.copy(alpha = 0.24f),
        topLeft = Offset(0f, 0f),
        size = Size(size.width, size.height),
        cornerRadius = CornerRadius(cy, cy)
    )
    drawRoundRect(
        color = Crimson,
        topLeft = Offset(0f, 0f),
        size = Size(size.width * fraction, size.height),
        cornerRadius = CornerRadius(cy, cy)
    )
    drawCircle(
        color = White,
        radius = (16f * scale).dp.toPx(),
        center = Offset(size.width * fraction, cy)
    )
}

// Draws a transport button's glyph in the given tint.
private fun DrawScope.drawTransportGlyph(glyph: (DrawScope, Color) -> Unit, tint: Color) {
    glyph(this, tint)
}
