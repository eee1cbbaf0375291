/*
 * Draws transport-overlay icons and a progress bar into the current DrawScope, and turns a
 * millisecond position into clock text. Each icon places its shapes at fixed fractions of the
 * scope's width and height. Each stroke is 10% of the smaller side, so the icons scale with
 * whatever box they are drawn in. The functions share no state and need no call order.
 */
package com.calrolia.tv.player

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Transport overlay drawing helpers: picture-in-picture, fullscreen and fullscreen-exit icons,
// a progress track, and a millisecond position formatted as a clock string.
internal fun DrawScope.drawPip(color: Color) {
    // The outer frame is stroked. The inset box passes no style, so it is drawn filled.
    val w = size.width; val h = size.height
    // outer window
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.08f, h * 0.16f),
        size = Size(w * 0.84f, h * 0.68f),
        cornerRadius = CornerRadius(w * 0.07f, w * 0.07f),
        style = Stroke(width = size.minDimension * 0.10f),
    )
    // small inset box (the floating picture)
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.46f, h * 0.46f),
        size = Size(w * 0.38f, h * 0.30f),
        cornerRadius = CornerRadius(w * 0.03f, w * 0.03f),
    )
}

internal fun DrawScope.drawFullscreen(color: Color) {
    val w = size.width; val h = size.height; val s = Stroke(width = size.minDimension * 0.10f)
    // Arm length as a fraction of each side. The corners sit at 0.12 and 0.88, so on a 100-unit
    // square the top-left bracket runs (12,32) to (12,12) to (32,12).
    val arm = 0.20f
    // four outward-pointing corner L brackets — "expand to fill"
    val tl = Path().apply { moveTo(w * 0.12f, h * (0.12f + arm)); lineTo(w * 0.12f, h * 0.12f); lineTo(w * (0.12f + arm), h * 0.12f) }
    drawPath(tl, color, style = s)
    val tr = Path().apply { moveTo(w * (0.88f - arm), h * 0.12f); lineTo(w * 0.88f, h * 0.12f); lineTo(w * 0.88f, h * (0.12f + arm)) }
    drawPath(tr, color, style = s)
    val br = Path().apply { moveTo(w * 0.88f, h * (0.88f - arm)); lineTo(w * 0.88f, h * 0.88f); lineTo(w * (0.88f - arm), h * 0.88f) }
    drawPath(br, color, style = s)
    val bl = Path().apply { moveTo(w * (0.12f + arm), h * 0.88f); lineTo(w * 0.12f, h * 0.88f); lineTo(w * 0.12f, h * (0.88f - arm)) }
    drawPath(bl, color, style = s)
}

internal fun DrawScope.drawFullscreenExit(color: Color) {
    val w = size.width; val h = size.height; val s = Stroke(width = size.minDimension * 0.10f)
    // Corners sit at 0.30 and 0.70, and the arms reach outward toward the edges. On 100 units the
    // top-left bracket runs (30,10) to (30,30) to (10,30), so its elbow faces the centre.
    val arm = 0.20f
    // four inward-pointing corner L brackets — "exit fullscreen"
    val tl = Path().apply { moveTo(w * 0.30f, h * (0.30f - arm)); lineTo(w * 0.30f, h * 0.30f); lineTo(w * (0.30f - arm), h * 0.30f) }
    drawPath(tl, color, style = s)
    val tr = Path().apply { moveTo(w * (0.70f + arm), h * 0.30f); lineTo(w * 0.70f, h * 0.30f); lineTo(w * 0.70f, h * (0.30f - arm)) }
    drawPath(tr, color, style = s)
    val br = Path().apply { moveTo(w * 0.70f, h * (0.70f + arm)); lineTo(w * 0.70f, h * 0.70f); lineTo(w * (0.70f + arm), h * 0.70f) }
    drawPath(br, color, style = s)
    val bl = Path().apply { moveTo(w * (0.30f - arm), h * 0.70f); lineTo(w * 0.30f, h * 0.70f); lineTo(w * 0.30f, h * (0.70f + arm)) }
    drawPath(bl, color, style = s)
}

internal fun DrawScope.drawTrack(x0: Float, x1: Float, cy: Float, thickness: Float, color: Color) {
    // A radius of half the thickness gives fully rounded ends, and the bar is centred vertically
    // on cy.
    val r = thickness / 2f
    // When x1 is left of x0 the width is clamped to zero instead of going negative.
    drawRoundRect(
        color = color,
        topLeft = Offset(x0, cy - r),
        size = Size((x1 - x0).coerceAtLeast(0f), thickness),
        cornerRadius = CornerRadius(r, r),
    )
}

/** h:mm:ss from one hour on, m:ss below that. Returns "0:00" for zero or negative. */
internal fun formatTime(ms: Long): String {
    // Pads single digits with a leading zero; 10 and above pass through unchanged.
    fun two(n: Long): String = if (n < 10L) "0$n" else "$n"

    if (ms <= 0L) return "0:00"
    // Integer division drops the sub-second part, so 59,999 ms shows as "0:59".
    val total = ms / 1000L
    val hours = total / 3600L
    val minutes = (total % 3600L) / 60L
    val seconds = total % 60L
    // For example, 3,725,000 ms is 3725 s, which gives "1:02:05", while 125,000 ms gives "2:05".
    // Hours are never padded.
    return if (hours > 0L) "$hours:${two(minutes)}:${two(seconds)}"
    else "$minutes:${two(seconds)}"
}
