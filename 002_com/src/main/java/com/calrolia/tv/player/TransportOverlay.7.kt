/*
 * Draws transport-control icons as DrawScope extensions, placing each shape at fractions of the
 * canvas width and height so the glyph scales with its size; stroke widths follow the smaller
 * dimension.
 */
package com.calrolia.tv.player

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal fun DrawScope.drawCaptions(color: Color) {
    val w = size.width
    val h = size.height
    // Rounded rectangle outline with two short "text" bars — the subtitle glyph.
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.08f, h * 0.20f),
        size = Size(w * 0.84f, h * 0.60f),
        cornerRadius = CornerRadius(w * 0.10f),
        style = Stroke(width = size.minDimension * 0.10f),
    )
    // Each bar's corner radius is half its height, giving fully rounded ends; on a 100x100 canvas
    // the bars span x 20–50 and 56–80.
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.20f, h * 0.56f),
        size = Size(w * 0.30f, h * 0.09f),
        cornerRadius = CornerRadius(h * 0.045f),
    )
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.56f, h * 0.56f),
        size = Size(w * 0.24f, h * 0.09f),
        cornerRadius = CornerRadius(h * 0.045f),
    )
}

private fun DrawScope.drawPlay(color: Color) {
    val w = size.width
    val h = size.height
    // Filled right-pointing triangle with its tip at mid-height.
    val path = Path().apply {
        moveTo(w * 0.18f, h * 0.12f)
        lineTo(w * 0.18f, h * 0.88f)
        lineTo(w * 0.88f, h * 0.50f)
        close()
    }
    drawPath(path, color)
}

private fun DrawScope.drawPause(color: Color) {
    val w = size.width
    val h = size.height
    // On a 100-wide canvas the bars span 14–40 and 60–86, leaving equal margins of 14 on each
    // side.
    val barW = w * 0.26f
    drawRect(color, topLeft = Offset(w * 0.14f, h * 0.12f), size = Size(barW, h * 0.76f))
    drawRect(color, topLeft = Offset(w * 0.60f, h * 0.12f), size = Size(barW, h * 0.76f))
}

internal fun DrawScope.drawBackChevron(color: Color) {
    val w = size.width
    val h = size.height
    val s = Stroke(width = size.minDimension * 0.13f)
    // There is no close() call, so the stroke draws an open V rather than a triangle.
    val path = Path().apply {
        moveTo(w * 0.62f, h * 0.16f)
        lineTo(w * 0.30f, h * 0.50f)
        lineTo(w * 0.62f, h * 0.84f)
    }
    drawPath(path, color, style = s)
}

internal fun DrawScope.drawDoubleChevron(color: Color, forward: Boolean) {
    val w = size.width
    val h = size.height
    val s = Stroke(width = size.minDimension * 0.12f)
    val shift = w * 0.14f
    // Both parts share the stroke and shift; anchors at 38% and 62% of the width set the two
    // chevrons side by side.
    drawDoubleChevronPart(color, s, forward, shift, h, w * 0.38f)
    drawDoubleChevronPart(color, s, forward, shift, h, w * 0.62f)
}
