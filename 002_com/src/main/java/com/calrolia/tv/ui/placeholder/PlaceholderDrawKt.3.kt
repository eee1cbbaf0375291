/*
 * Builds a preview placeholder scene whose sizes all follow a unit tied to the draw height, and
 * draws soft elliptical blobs. The scene pairs a dark vertical gradient and an edge vignette with
 * two noise scatter layers and a duration stamp badge in the lower right corner. The noise count
 * scales with the canvas area.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

internal fun CacheDrawScope.buildPreviewScene(p: PlaceholderParams.Preview, measurer: TextMeasurer): PlaceholderScene {
    // Layout unit: 1/180 of the height.
    val k = size.height / 180f

    val noiseRnd = Mulberry32(p.noiseSeed)
    val noiseField = (size.width / k) * (size.height / k)
    // The count is the area in layout units over 55, clamped to 120..600; a square canvas gives
    // 32400/55, so 589, while 16:9 gives 1047, capped at 600.
    val perLayer = (noiseField / 55f).toInt().coerceIn(120, 600)
    val stampLayout = measurer.measure(
        AnnotatedString(p.duration),
        style = TextStyle(color = Color(0xFFE8E8E8), fontSize = (6.8f * k).toSp(), fontFamily = FontFamily.Monospace),
    )
    val pad = 4f * k
    val bw = stampLayout.size.width + pad * 2f
    val bh = 11f * k
    // The badge sits 6 units in from the right edge, and with its 11-unit height its bottom lies 6
    // units above the bottom edge.
    val topLeft = Offset(size.width - 6f * k - bw, size.height - 17f * k)

    return PlaceholderScene(
        p,
        Brush.verticalGradient(listOf(Color(0xFF45484E), Color(0xFF26282B))),
        emptyList(),
        Brush.radialGradient(
            0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.42f),
            center = Offset(size.width * 0.5f, size.height * 0.46f),
            radius = size.maxDimension * 0.75f,
        ),
        NoiseField(
            buildPreviewSceneScatter(perLayer, noiseRnd, this),
            buildPreviewSceneScatter(perLayer, noiseRnd, this),
            1.3f * k,
        ),
        Stamp(
            stampLayout, topLeft, Size(bw, bh), 2f * k,
            Offset(topLeft.x + (bw - stampLayout.size.width) / 2f, topLeft.y + (bh - stampLayout.size.height) / 2f),
        ),
    )
}

internal fun DrawScope.softBlob(center: Offset, rx: Float, ry: Float, color: Color, alpha: Float) {
    // Radial fade with an enlarged radius, scaled non-uniformly into an ellipse around the center.
    val r = rx * 1.35f
    // With rx=10 and ry=5, r is 13.5, so the ellipse spans 13.5 horizontally and 6.75 vertically.
    val sx = 1f; val sy = ry / rx
    withTransform({ scale(sx, sy, center) }) {
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = alpha),
                0.7f to color.copy(alpha = alpha * 0.8f),
                1f to color.copy(alpha = 0f),
                center = center, radius = r,
            ),
            radius = r, center = center,
        )
    }
}
