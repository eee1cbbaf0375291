package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Idle = Color(0x66C5C5C5)

// ── Transport buttons ──────────────────────────────────────────────────────
//
// Three drawn glyphs (play / stop / pause) rather than Material icons.
//
//   • a selected button is crimson-filled and draws its glyph in white.
//   • a dimmed button draws its glyph in the idle grey.
//   • otherwise the glyph is crimson when `on`, and soft white when not.

@Composable
internal fun TransportGlyph(
    selected: Boolean,
    on: Boolean,
    dimmed: Boolean,
    size: Dp,
    onPress: () -> Unit,
    glyph: DrawScope.(Color) -> Unit,
) {
    // Clip before the background so the fill takes the rounded shape.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 2))
            .background(if (selected) Crimson else Color.Transparent)
            .pointerInput(Unit) { detectTapGestures(onTap = { onPress() }) },
        contentAlignment = Alignment.Center,
    ) {
        // Glyph colour: selected beats dimmed, dimmed beats on.
        val tint = when {
            selected -> White
            dimmed -> Idle
            on -> Crimson
            else -> White.copy(alpha = 0.82f)
        }
        // The glyph area is 46% of the button, so a 48dp button draws a glyph about 22dp square.
        Canvas(Modifier.size(size * 0.46f)) { glyph(tint) }
    }
}

internal fun DrawScope.drawPlayGlyph(color: Color) {
    val w = size.width
    val h = size.height
    drawPath(
        Path().apply {
            // The base at 16% and the tip at 90% leave margins of 16% on the left and 10% on the
            // right, so the triangle sits slightly right of centre.
            moveTo(w * 0.16f, h * 0.10f)
            lineTo(w * 0.16f, h * 0.90f)
            lineTo(w * 0.90f, h * 0.50f)
            close()
        },
        color,
    )
}

internal fun DrawScope.drawStopGlyph(color: Color) {
    val w = size.width
    val h = size.height
    // 14% plus 72% ends at 86%, leaving equal 14% margins, so the square is centred.
    drawRect(color, topLeft = Offset(w * 0.14f, h * 0.14f), size = Size(w * 0.72f, h * 0.72f))
}

internal fun DrawScope.drawPauseGlyph(color: Color) {
    val w = size.width
    val h = size.height
    val barW = w * 0.26f
    // The bars span 14–40% and 60–86%, so the gap is 20% and each side margin is 14%, which keeps
    // the pair centred.
    drawRect(color, topLeft = Offset(w * 0.14f, h * 0.10f), size = Size(barW, h * 0.80f))
    drawRect(color, topLeft = Offset(w * 0.60f, h * 0.10f), size = Size(barW, h * 0.80f))
}
