/*
 * Draws a two-chevron transport glyph scaled to the draw area, and turns a playback position in
 * milliseconds into a clock string.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private val Crimson = Color(0xFFC8102E)
private val White = Color(0xFFFFFFFF)

/** Double chevron (◂◂ / ▸▸), each chevron a single thin stroke in [color]. */
private fun DrawScope.drawDoubleChevron(color: Color, forward: Boolean) {
    val w = size.width
    val h = size.height
    // Stroke width is 7% of the width, kept to at least 1 pixel so tiny areas still draw.
    val s = Stroke(width = (w * 0.07f).coerceAtLeast(1f), cap = StrokeCap.Round, join = StrokeJoin.Round)
    val dx = w * 0.09f
    fun chevron(cx: Float) {
        val path = Path().let { p ->
            if (forward) {
                // The tip sits at half height, pointing right; the arms run from 22% to 78% of the
                // height.
                p.moveTo(cx - dx, h * 0.22f); p.lineTo(cx + dx, h * 0.5f); p.lineTo(cx - dx, h * 0.78f)
            } else {
                p.moveTo(cx + dx, h * 0.22f); p.lineTo(cx - dx, h * 0.5f); p.lineTo(cx + dx, h * 0.78f)
            }
            p
        }
        drawPath(path, color, style = s)
    }
    // Centres at 36% and 64%: at width 100, with dx 9, the chevrons span 27–45 and 55–73.
    chevron(w * 0.36f)
    chevron(w * 0.64f)
}

/** Formats milliseconds as h:mm:ss, or mm:ss under an hour. */
private fun formatTime(ms: Long): String {
    fun two(n: Long): String = n.toString().padStart(2, '0')
    // Negative input clamps to 0; 3,725,000 ms gives h=1, m=2, s=5, formatted as "1:02:05".
    val totalSeconds = ms.coerceAtLeast(0L) / 1_000L
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "$h:${two(m)}:${two(s)}" else "${two(m)}:${two(s)}"
}
