package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill

// Shared drawing primitives of the key-art templates, and the dispatch from a template's spec to
// its body. Sizes follow the templates' convention: fractions (xF, yF) of the canvas, viewBox
// lengths (rVb) times u = height / 180.

/** Paints the key-art body of [p]: the template drawing that matches its spec. */
internal fun DrawScope.drawKeyArtBody(p: PlaceholderParams.KeyArt) {
    val pal = p.palette
    when (val s = p.spec) {
        is TemplateSpec.HorizonSun -> drawHorizonSun(s, pal)
        is TemplateSpec.Orbit -> drawOrbit(s, pal)
        is TemplateSpec.Burst -> drawBurst(s, pal)
        is TemplateSpec.NoirCone -> drawNoirCone(s, pal)
        is TemplateSpec.Mountains -> drawMountains(s, pal)
        is TemplateSpec.CityBars -> drawCityBars(s, pal)
        is TemplateSpec.Undersea -> drawUndersea(s, pal)
        is TemplateSpec.MapPath -> drawMapPath(s, pal)
        is TemplateSpec.Silhouette -> drawSilhouette(s, pal)
        is TemplateSpec.Comet -> drawComet(s, pal)
        is TemplateSpec.Jags -> drawJags(s, pal)
        is TemplateSpec.Concentric -> drawConcentric(s, pal)
    }
}

/**
 * Horizon and sun: the ground below the horizon line in the deep shade, the sun (sunk into the
 * horizon when [TemplateSpec.HorizonSun.dip], else standing at syF) and its afterglow lines above
 * the horizon.
 */
internal fun DrawScope.drawHorizonSun(s: TemplateSpec.HorizonSun, p: KeyArtPalette) {
    val u = size.height / 180f
    val w = size.width
    val h = size.height
    val m = size.minDimension
    val hy = h * s.hyF
    val r = m * s.srM
    val cx = w * s.sxF
    val cy = if (s.dip) hy else h * s.syF
    drawCircle(p.accent, radius = r * 1.6f, center = Offset(cx, cy), alpha = 0.14f)
    drawCircle(p.accent, radius = r, center = Offset(cx, cy))
    // Afterglow: lines centred under the sun, stepping up from the horizon by their spread.
    var y = hy
    s.glow.forEach { g ->
        y -= g.spreadVb * u
        val half = w * g.wF / 2f
        drawLine(p.fg, Offset(cx - half, y), Offset(cx + half, y), strokeWidth = 1f * u, alpha = 0.35f)
    }
    // The ground is drawn last, so a dipped sun shows only its upper half.
    drawRect(p.deep, topLeft = Offset(0f, hy), size = Size(w, h - hy))
    drawRect(p.fg, topLeft = Offset(0f, hy), size = Size(w, 1f * u), alpha = 0.3f)
}

/** Seeded noise specks: each at its fraction of the canvas, radius rVb * [u], own opacity. */
internal fun DrawScope.drawSpecks(specks: List<Speck>, color: Color, u: Float) {
    specks.forEach { s ->
        drawCircle(color, radius = s.rVb * u, center = Offset(size.width * s.xF, size.height * s.yF), alpha = s.alpha)
    }
}

/** A closed polygon through [points], filled with [color] at [alpha]. */
internal fun DrawScope.fillPoly(color: Color, alpha: Float, points: List<Offset>) {
    if (points.size < 3) return
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        close()
    }
    drawPath(path, color, alpha = alpha)
}

/** An oval centred on ([cx], [cy]) with radii [rx] and [ry]; filled unless [style] is a stroke. */
internal fun DrawScope.ovalAt(
    color: Color,
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    alpha: Float = 1f,
    style: DrawStyle = Fill,
) {
    drawOval(color, topLeft = Offset(cx - rx, cy - ry), size = Size(rx * 2f, ry * 2f), alpha = alpha, style = style)
}

/** An open polyline through [points] (not closed), for stroking. */
internal fun openLine(points: List<Offset>): Path = Path().apply {
    points.firstOrNull()?.let { moveTo(it.x, it.y) }
    for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
}

/**
 * A standing figure's body, head excluded: it stands on [base] at [fx], [halfBase] wide each side,
 * its sides rise to the shoulders [shoulderDown] below [top], round in to the neck [halfShoulder]
 * each side of the centre at [top], and the collar dips [neckDown] at the centre (the head,
 * drawn over it, covers the dip).
 */
internal fun bodyPath(
    fx: Float,
    base: Float,
    top: Float,
    halfBase: Float,
    halfShoulder: Float,
    shoulderDown: Float,
    neckDown: Float,
): Path = Path().apply {
    moveTo(fx - halfBase, base)
    lineTo(fx - halfBase, top + shoulderDown)
    quadraticTo(fx - halfBase, top, fx - halfShoulder, top)
    quadraticTo(fx, top + neckDown * 2f, fx + halfShoulder, top)
    quadraticTo(fx + halfBase, top, fx + halfBase, top + shoulderDown)
    lineTo(fx + halfBase, base)
    close()
}
