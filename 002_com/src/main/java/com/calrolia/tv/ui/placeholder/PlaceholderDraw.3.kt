/*
 * Paints two kinds of placeholder key art from a TemplateSpec variant and a KeyArtPalette.
 * Positions are fractions of the canvas width or height, and small sizes are multiples of u (one
 * 180th of the height), so the same spec scales to any canvas. Shapes paint in call order, so
 * later ones cover earlier ones.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// --- Template geometry (in units of 1/180 of the height, scaled to any size) ---

internal fun DrawScope.drawCityBars(s: TemplateSpec.CityBars, p: KeyArtPalette) {
    val u = size.height / 180f
    val w = size.width
    val h = size.height

    // Moon/accent glow.
    drawCircle(
        color = p.accent,
        radius = size.minDimension * 0.14f,
        center = Offset(w * s.moonXF, h * s.moonYF),
        alpha = 0.9f,
    )

    val groundY = h * 0.82f
    // Each bar gets an equal slot and its rect fills the middle 76%. For example, a width of 320
    // with 8 bars gives 40-pixel slots, each rect 30.4 wide and starting 4.8 in. An empty list
    // makes barW infinite, but then no bars are drawn.
    val barW = w / s.bars.size
    s.bars.forEachIndexed { i, b ->
        val bh = h * b.hF
        // Haze bars use the foreground colour at 0.13 alpha, so they read as faint background
        // towers.
        val color = if (b.haze) p.fg else p.deep
        drawRect(
            color = color,
            topLeft = Offset(i * barW + barW * 0.12f, groundY - bh),
            size = Size(barW * 0.76f, bh),
            alpha = if (b.haze) 0.13f else 0.92f,
        )
        // Only the bar whose index equals litIndex gets windows. A litIndex outside the list
        // lights none.
        if (i == s.litIndex) {
            // The three accent windows start 4u below the bar top and are spaced 5u apart.
            repeat(3) { row ->
                drawRect(
                    color = p.accent,
                    topLeft = Offset(i * barW + barW * 0.30f, groundY - bh + 4f * u + row * 5f * u),
                    size = Size(1.6f * u, 2.2f * u),
                    alpha = 0.95f,
                )
            }
        }
    }
    // Thin ground line.
    drawRect(
        color = p.deep,
        topLeft = Offset(0f, groundY),
        size = Size(w, 1.4f * u),
    )
}

internal fun DrawScope.drawUndersea(s: TemplateSpec.Undersea, p: KeyArtPalette) {
    val u = size.height / 180f
    val w = size.width
    val h = size.height

    // Light rays: quads from the top edge down to the bottom, drifting sideways.
    s.rays.forEach { r ->
        val x0 = w * r.x0F
        val w0 = r.w0Vb * u
        // driftNeg flips the bottom edge's sideways shift to the left.
        val drift = w * r.driftF * (if (r.driftNeg) -1f else 1f)
        val w1 = w0 * r.w1Mult
        // The quad's top edge is w0 wide at y 0. Its bottom edge is w1 wide at the canvas bottom,
        // shifted by drift.
        fillPoly(
            p.fg,
            r.alpha,
            listOf(
                Offset(x0, 0f),
                Offset(x0 + w0, 0f),
                Offset(x0 + drift + w1, h),
                Offset(x0 + drift, h),
            ),
        )
    }

    // Bubbles (ring outlines).
    s.bubbles.forEach { b ->
        drawCircle(
            color = p.fg,
            radius = b.rVb * u,
            center = Offset(w * b.xF, h * b.yF),
            alpha = b.alpha,
            style = Stroke(width = 0.7f * u),
        )
    }

    // Kelp + fish accent.
    val kelp = Path().apply {
        moveTo(0f, h)
        lineTo(0f, h * 0.90f)
        quadraticTo(w * 0.30f, h * 0.85f, w * 0.55f, h * 0.90f)
        quadraticTo(w * 0.80f, h * 0.95f, w, h * 0.87f)
        lineTo(w, h)
        close()
    }
    // The kelp is drawn after the rays and bubbles, so it covers their lower parts.
    drawPath(kelp, color = p.deep)
    drawCircle(
        color = p.accent,
        radius = 1.6f * u,
        center = Offset(w * s.fishXF, h * s.fishYF),
        alpha = 0.9f,
    )
}
