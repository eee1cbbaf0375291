/*
 * Draws the layered backdrop of a preview placeholder and provides the text styles, ridge path and
 * point scatter it relies on. Sizes come from a unit u equal to one 180th of the height, so the
 * picture scales with the view. PlaceholderParams.Preview gives fractions and unit multiples for
 * the layout, while PlaceholderScene supplies optional noise, vignette and stamp pieces. Paint
 * order sets overlap: ground band, blobs, noise, vignette, then stamp.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

internal fun DrawScope.drawPreviewBody(p: PlaceholderParams.Preview, scene: PlaceholderScene) {
    // Scale unit: 1/180 of the height.
    val u = size.height / 180f
    val w = size.width
    val h = size.height
    val horizonY = h * p.horizonF

    // The band turns about the horizon's midpoint and overhangs each side by 12u; with h = 360, u
    // = 2, so it spans x from -24 to w + 24.
    withTransform({ rotate(p.tiltDeg, Offset(x = w * 0.5f, y = horizonY)) }) {
        drawRect(
            color = Color(0xFF1C1D20),
            topLeft = Offset(-12f * u, horizonY),
            size = Size(w + 24f * u, h),
            alpha = 0.6f,
        )
    }
    val bx1 = w * p.blob1XF
    softBlob(
        Offset(bx1, h * p.blob1YF), p.blob1RxVb * u, p.blob1RyVb * u, Color(0xFF7C8087), 0.55f,
    )
    // The second blob mirrors the first toward the right edge, so with w = 320 and bx1 = 80 it
    // sits at x = 288.
    softBlob(
        Offset(w - bx1 * 0.4f, h * p.blob2YF),
        p.blob2RxVb * u, p.blob2RyVb * u, Color(0xFF141518), 0.5f,
    )
    val rvb = p.cornerRVb
    // The glow centers on the left edge (x = 0) or the right edge (x = w), with one radius for
    // both axes.
    val corner = if (p.cornerLeft) 0f else w
    val rpx = rvb * u
    softBlob(Offset(corner, h * p.cornerYF), rpx, rpx, Color(0xFFCFD2D6), 0.26f)
    val noise = scene.noise
    if (noise != null) {
        drawPoints(
            noise.light, PointMode.Points, Color.White.copy(alpha = 0.055f), noise.dotPx,
        )
        drawPoints(
            noise.dark, PointMode.Points, Color.Black.copy(alpha = 0.075f), noise.dotPx,
        )
    }
    scene.vignette?.let { drawRect(brush = it) }
    // The box is drawn before the text so the text lands on top of it.
    scene.stamp?.let { s ->
        drawRoundRect(
            color = Color.Black,
            topLeft = s.boxTopLeft,
            size = s.boxSize,
            cornerRadius = CornerRadius(s.cornerPx),
            alpha = 0.72f,
        )
        drawText(s.layout, topLeft = s.textTopLeft)
    }
}

/**
 * The size is fs * u pixels turned into sp through the scope's density, so fs = 10 with u = 2
 * gives 20 px.
 */
internal fun buildKeyArtTextStyle(
    scope: CacheDrawScope,
    u: Float,
    fill: Color,
    font: FontFamily,
    fs: Float,
): TextStyle = TextStyle(
    color = fill,
    fontSize = scope.run { (fs * u).toSp() },
    fontWeight = FontWeight.W800,
    fontFamily = font,
    letterSpacing = 0.16f.em,
)

internal fun buildQuietTextStyle(
    ink: Color,
    scope: CacheDrawScope,
    u: Float,
    font: FontFamily,
    fs: Float,
): TextStyle = TextStyle(
    color = ink.copy(alpha = 0.95f),
    fontSize = scope.run { (fs * u).toSp() },
    fontWeight = FontWeight.W500,
    fontFamily = font,
    letterSpacing = scope.run { (0.2f * u).toSp() },
)

// Construit un polygone fermé : la crête suit les décalages répartis sur la largeur,
// puis le chemin redescend au bas de la zone.
internal fun drawMountainsRidge(
    h: Float,
    w: Float,
    offsets: List<Float>,
    y0: Float,
    amp: Float,
): Path {
    // With 5 offsets, k = 4, and points fall at x = 0, w/4, …, w; an offset of 0.5 gives y0, while
    // 0 and 1 give y0 − amp and y0 + amp.
    val k = offsets.size - 1
    return Path().apply {
        // The path starts and ends at the bottom corners, so a fill covers everything below the
        // ridge.
        moveTo(0f, h)
        offsets.forEachIndexed { i, offset ->
            val x = w * i / k
            val y = y0 + (offset - 0.5f) * 2f * amp
            lineTo(x, y)
        }
        lineTo(w, h)
        close()
    }
}

internal fun buildPreviewSceneScatter(
    perLayer: Int,
    noiseRnd: Mulberry32,
    scene: CacheDrawScope,
): List<Offset> {
    val scatter = ArrayList<Offset>(perLayer)
    repeat(perLayer) {
        // Each point reads x before y, so a given generator state yields one fixed order of
        // positions.
        scatter.add(Offset(x = noiseRnd.nextF() * scene.size.width, y = noiseRnd.nextF() * scene.size.height))
    }
    return scatter
}
