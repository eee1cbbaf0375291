/*
 * Draws two kinds of placeholder key art onto a Compose canvas from a template spec and a palette.
 * Each function puts a centre at fractional canvas coordinates and scales stroke widths and dot
 * sizes by a unit tied to canvas height. Orbit draws specks, a sphere with a highlight, tilted
 * elliptical rings and a moon. Burst draws evenly spaced rays around a small core, with every k-th
 * ray longer and in the accent colour.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin

// ====================================================================
// Órbita: ruido de fondo + esfera + anillos (el exterior en acento)
//     + luna sobre el anillo exterior, todo rotado alrededor del centro.
// ====================================================================
internal fun DrawScope.drawOrbit(s: TemplateSpec.Orbit, p: KeyArtPalette) {
    // One unit is 1/180 of the height, so a 360 px tall canvas gives u = 2 and a 1.1 stroke
    // becomes 2.2 px.
    val u = size.height / 180f
    val m = size.minDimension
    drawSpecks(s.specks, p.fg, u)
    val c = Offset(size.width * s.cxF, size.height * s.cyF)
    val pr = m * s.prM
    drawCircle(p.accent, pr, c)
    // The highlight is 70% of the sphere's size, shifted up and left by 0.28 radius to look like a
    // light reflection.
    drawCircle(p.fg, pr * 0.7f, Offset(c.x - pr * 0.28f, c.y - pr * 0.28f), alpha = 0.14f)
    withTransform({ rotate(s.rotDeg, c) }) {
        repeat(s.rings) { i ->
            val rx = pr * (1.75f + i * 0.7f)
            val acc = i == s.rings - 1
            ovalAt(
                if (acc) p.accent else p.fg, c.x, c.y, rx, rx * 0.34f,
                alpha = if (acc) 0.65f else 0.30f,
                style = Stroke(1.1f * u),
            )
        }
        // Uses the same outer radius and 0.34 flattening as the last ring, so the moon sits on it
        // and rotates with it.
        val orx = pr * (1.75f + (s.rings - 1) * 0.7f)
        drawCircle(
            p.fg, 2.0f * u,
            Offset(c.x + cos(s.moonAngRad) * orx, c.y + sin(s.moonAngRad) * orx * 0.34f),
            alpha = 0.9f,
        )
    }
}

// ====================================================================
// Estallido de rayos: líneas desde un núcleo, halo + esfera de anclaje.
// ====================================================================
internal fun DrawScope.drawBurst(s: TemplateSpec.Burst, p: KeyArtPalette) {
    val u = size.height / 180f
    val m = size.minDimension
    val c = Offset(size.width * s.cxF, size.height * s.cyF)
    repeat(s.n) { i ->
        val a = s.rotRad + i * 6.283f / s.n
        // With k = 3 and n = 12, rays 0, 3, 6 and 9 are accented.
        val acc = i % s.k == 0
        val len = if (acc) m * 0.46f else m * 0.28f
        drawLine(
            if (acc) p.accent else p.fg,
            Offset(c.x + cos(a) * m * 0.05f, c.y + sin(a) * m * 0.05f),
            Offset(c.x + cos(a) * len, c.y + sin(a) * len),
            strokeWidth = (if (acc) 1.8f else 1.1f) * u,
            alpha = if (acc) 0.85f else 0.38f,
        )
    }
    drawCircle(p.accent, m * 0.05f, c)
    drawCircle(p.fg, m * 0.095f, c, alpha = 0.25f, style = Stroke(1.0f * u))
}
