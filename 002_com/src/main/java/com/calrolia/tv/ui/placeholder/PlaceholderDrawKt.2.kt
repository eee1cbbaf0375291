package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.max
import kotlin.math.sqrt

/** Comet: raw specks + comet head (glow + bright nucleus) + tapered tail. */
internal fun DrawScope.drawComet(c: TemplateSpec.Comet, pal: KeyArtPalette) {
    // one canvas unit: the frame is 180 units tall
    val u = size.height / 180f
    val w = size.width
    val h = size.height
    val r = size.minDimension

    drawSpecks(c.specks, pal.fg, u)

    val ex = w * c.hxF
    val ey = h * c.hyF
    val tx = w * c.txF
    val ty = h * c.tyF
    val headR = r * 0.05f
    val dx = tx - ex
    val dy = ty - ey
    // When head and tail coincide the length falls back to 1 to avoid dividing by zero; dx and dy
    // are then 0, so the tail collapses to the head point.
    val len = sqrt(dx * dx + dy * dy).takeIf { it > 0f } ?: 1f
    // Unit vector perpendicular to head→tail, used to widen the tail base; e.g. dx=3, dy=4 gives
    // len=5, px=-0.8, py=0.6.
    val px = -dy / len
    val py = dx / len

    // tail body + inner plume
    fillPoly(pal.fg, alpha = 0.22f, listOf(
        Offset(ex + px * headR * 0.9f, ey + py * headR * 0.9f),
        Offset(ex - px * headR * 0.9f, ey - py * headR * 0.9f),
        Offset(tx, ty),
    ))
    // The plume is narrower and ends 72% of the way to the tail tip, so the outer tail shows past
    // it.
    fillPoly(pal.accent, alpha = 0.38f, listOf(
        Offset(ex + px * headR * 0.4f, ey + py * headR * 0.4f),
        Offset(ex - px * headR * 0.4f, ey - py * headR * 0.4f),
        Offset(ex + dx * 0.72f, ey + dy * 0.72f),
    ))
    // head: glow ring + bright nucleus
    drawCircle(pal.accent, radius = headR * 1.9f, center = Offset(ex, ey), alpha = 0.15f)
    drawCircle(pal.accent, radius = headR, center = Offset(ex, ey))
}

/** Jags: a jagged ridge line with a faint echo above it, the filled silhouette and an accent stroke. */
internal fun DrawScope.drawJags(j: TemplateSpec.Jags, pal: KeyArtPalette) {
    val u = size.height / 180f
    val w = size.width
    val h = size.height

    val pts = (0..j.n).map { i ->
        val t = i.toFloat() / j.n
        val up = i % 2 == 1
        // Odd points rise and even points drop around a baseline sloping from 0.42h to 0.76h.
        // offsets needs at least n+1 entries.
        val y = h * (0.42f + t * 0.34f) + (if (up) -1f else 1f) * h * (0.05f + j.offsets[i] * 0.05f)
        Offset(w * t, y)
    }
    // faint echo of the ridge, shifted up
    drawPath(openLine(pts.map { Offset(it.x, it.y - h * 0.14f) }), pal.fg, alpha = 0.16f, style = Stroke(width = 1.1f * u))
    // silhouette
    val fill = Path().apply {
        // Starting and ending on the bottom edge makes the fill cover everything below the ridge.
        moveTo(0f, h)
        pts.forEach { lineTo(it.x, it.y) }
        lineTo(w, h)
        close()
    }
    drawPath(fill, pal.deep)
    // foreground trim along the ridge
    drawPath(openLine(pts), pal.accent, alpha = 0.9f, style = Stroke(width = 1.6f * u))
}

/** Concentric: nested rings around an off-center core + a small dot beyond the outer ring. */
internal fun DrawScope.drawConcentric(c: TemplateSpec.Concentric, pal: KeyArtPalette) {
    val u = size.height / 180f
    val r = size.minDimension
    val cx = size.width * c.cxF
    val cy = size.height * c.cyF
    val center = Offset(cx, cy)
    val step = r * c.stepM

    // outer → inner so inner rings stroke over outer ones
    for (i in c.n downTo 1) {
        // accIndex is zero-based, while i runs from n down to 1.
        val acc = (i - 1) == c.accIndex
        // Alpha fades outward and clamps at 0.12 from ring 7 onward (0.42 - 7*0.045 = 0.105).
        drawCircle(
            color = if (acc) pal.accent else pal.fg,
            radius = i * step,
            center = center,
            alpha = if (acc) 0.85f else max(0.12f, 0.42f - i * 0.045f),
            style = Stroke(width = (if (acc) 1.6f else 1.1f) * u),
        )
    }
    // the core point
    drawCircle(pal.accent, radius = 2.2f * u, center = center)
    // small dot up and to the right of the outer ring
    drawCircle(pal.fg, radius = r * 0.02f, center = Offset(cx + c.n * step * 0.9f, cy - c.n * step * 0.72f), alpha = 0.5f)
}

/** Quiet: a thin ring and a large line glyph at its centre. Monogram originals draw nothing here. */
internal fun DrawScope.drawQuietBody(q: PlaceholderParams.Quiet) {
    if (q.monogram) return
    val u = size.height / 180f
    val w = size.width
    val cx = w / 2f
    val cy = 83f * u

    // thin field ring
    drawCircle(q.palette.ink, radius = 23f * u, center = Offset(cx, cy), alpha = 0.18f, style = Stroke(width = 1f * u))

    // the large line glyph
    translate(cx, cy) {
        // The glyph is drawn around the origin, which translate moves to the ring centre.
        drawQuietGlyph(q.glyph, q.palette.ink.copy(alpha = 0.8f), u)
    }
}
