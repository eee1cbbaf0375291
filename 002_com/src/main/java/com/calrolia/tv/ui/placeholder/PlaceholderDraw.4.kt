package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal fun DrawScope.drawMapPath(
    s: TemplateSpec.MapPath,
    p: KeyArtPalette,
) {
    // Sizes are in units of 1/180 of the height, so marks scale with canvas height alone. At 360
    // px tall, u is 2 and the 1.2u arc stroke is 2.4 px.
    val u = size.height / 180f
    val w = size.width
    val h = size.height

    // Topographic contours as faint oval traces.
    s.contours.forEach { c ->
        ovalAt(p.fg, w * c.cxF, h * c.cyF, w * c.rxF, w * c.ryF, 0.13f, Stroke(0.8f * u))
    }

    // The arc itself: a dashed curve between the two points.
    val start = Offset(w * s.x1F, h * s.y1F)
    val end = Offset(w * s.x2F, h * s.y2F)
    val arc = Path().apply {
        moveTo(start.x, start.y)
        // Control points are canvas fractions like the endpoints, so the curve stretches with the
        // canvas.
        cubicTo(w * s.c1xF, h * s.c1yF, w * s.c2xF, h * s.c2yF, end.x, end.y)
    }
    drawPath(
        path = arc,
        color = p.fg,
        alpha = 0.75f,
        style = Stroke(
            width = 1.2f * u,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.5f * u, 3f * u)),
        ),
    )

    // Start point: a plain dot.
    drawCircle(p.fg, radius = 2.4f * u, center = start)

    // Destination: a ring with a cross through the centre.
    drawCircle(p.accent, radius = 6f * u, center = end, alpha = 0.4f, style = Stroke(1f * u))
    // Half-length of each cross arm. At 3.2u the cross stays inside the 6u ring.
    val ch = 3.2f * u
    drawLine(p.accent, Offset(end.x - ch, end.y - ch), Offset(end.x + ch, end.y + ch), 2f * u)
    drawLine(p.accent, Offset(end.x - ch, end.y + ch), Offset(end.x + ch, end.y - ch), 2f * u)
}

internal fun DrawScope.drawSilhouette(
    s: TemplateSpec.Silhouette,
    p: KeyArtPalette,
) {
    val u = size.height / 180f
    val w = size.width
    val h = size.height
    // Figure sizes use the shorter side so the figure keeps its proportions on wide or tall
    // canvases. At 1920x1080, bodyH is 140.4 px.
    val m = size.minDimension

    // Sky band: a faint horizontal strip.
    drawRect(p.fg, topLeft = Offset(0f, h * s.bandYF), size = Size(w, h * 0.05f), alpha = 0.05f)

    // Ground: everything below the horizon sinks into the deep colour.
    val groundY = h * s.groundYF
    drawRect(p.deep, topLeft = Offset(0f, groundY), size = Size(w, h - groundY))
    // The horizon line is drawn after the ground fill so the fill does not cover it.
    drawRect(p.fg, topLeft = Offset(0f, groundY), size = Size(w, 1f * u), alpha = 0.18f)

    // The figure: head and body in the deep colour, standing on the ground line.
    val figureX = w * s.figureXF
    val bodyH = m * 0.13f
    // The head is centred on the body top, so it overlaps the shoulders.
    drawCircle(p.deep, radius = m * 0.03f, center = Offset(figureX, groundY - bodyH))
    drawPath(
        path = bodyPath(
            fx = figureX,
            base = groundY,
            top = groundY - bodyH,
            halfBase = m * 0.036f,
            halfShoulder = m * 0.022f,
            shoulderDown = m * 0.036f,
            neckDown = m * 0.02f,
        ),
        color = p.deep,
    )

    // Distant birds: small caret-shaped strokes against the sky.
    s.birds.forEach { b ->
        val bird = Path().apply {
            moveTo(w * b.xF, h * b.yF)
            // Each bird is 4.8u wide and 1.7u tall, drawn from its left tip.
            relativeLineTo(2.4f * u, -1.7f * u)
            relativeLineTo(2.4f * u, 1.7f * u)
        }
        drawPath(bird, p.fg, alpha = 0.5f, style = Stroke(width = 0.9f * u))
    }

    // A single star.
    drawCircle(p.accent, radius = 1.8f * u, center = Offset(w * s.starXF, h * s.starYF), alpha = 0.9f)
}
