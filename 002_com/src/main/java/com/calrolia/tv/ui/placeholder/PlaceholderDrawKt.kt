package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

internal fun DrawScope.drawNoirCone(s: TemplateSpec.NoirCone, p: KeyArtPalette) {
    // One unit is 1/180 of the height, so small marks scale with height alone; at 360 px tall u is
    // 2 and the apex dot radius is 3.8 px.
    val u = size.height / 180f
    val w = size.width; val h = size.height; val m = size.minDimension
    val ax = w * s.axF
    val fl = h * 0.8f
    val hw = w * s.hwF
    // Two light-cone wedges from the apex down to the floor line, the second narrower.
    fillPoly(p.fg, 0.12f, listOf(Offset(ax, 0f), Offset(ax - hw, fl), Offset(ax + hw, fl)))
    fillPoly(p.fg, 0.10f, listOf(Offset(ax, 0f), Offset(ax - hw * 0.45f, fl), Offset(ax + hw * 0.45f, fl)))
    // A dark band along the floor line.
    drawRect(p.deep, topLeft = Offset(0f, fl), size = Size(w, 1.4f * u), alpha = 0.9f)
    // The shadow figure at the light's centre — a head over a shouldered body.
    val fx = ax + s.figureJitter * hw * 0.5f
    // Figure height uses the shorter side, so the head centre sits 20% of it above the floor line.
    val fh = m * 0.20f
    // Drawn first so the head and body cover it.
    ovalAt(p.deep, fx, fl, m * 0.11f, 1.6f * u, 0.55f)
    drawCircle(p.deep, radius = m * 0.042f, center = Offset(fx, fl - fh))
    drawPath(bodyPath(fx, fl, fl - fh, m * 0.052f, m * 0.032f, m * 0.05f, m * 0.028f), p.deep)
    // Accent dot at the cone's apex.
    drawCircle(p.accent, radius = 1.9f * u, center = Offset(ax, 3.5f * u))
}

internal fun DrawScope.drawMountains(s: TemplateSpec.Mountains, p: KeyArtPalette) {
    val u = size.height / 180f
    val w = size.width; val h = size.height
    val mx = if (s.moonLeft) w * 0.18f else w * 0.82f
    drawCircle(p.fg, radius = minOf(w, h) * 0.052f, center = Offset(mx, h * s.moonYF), alpha = 0.85f)
    // A faint horizontal band at mid-height.
    drawRect(p.fg, topLeft = Offset(0f, h * 0.5f), size = Size(w, h * 0.05f), alpha = 0.07f)
    drawPath(drawMountainsRidge(h, w, s.ridge1, h * 0.56f, h * 0.07f), p.deep, alpha = 0.55f)
    // The nearer ridge sits lower, is more opaque and is drawn second so it covers the farther
    // one.
    drawPath(drawMountainsRidge(h, w, s.ridge2, h * 0.70f, h * 0.055f), p.deep, alpha = 0.9f)
    // Triangular tree silhouettes at their spec positions.
    for (t in s.trees) {
        val tx = w * t.xF
        val ty = h * t.yF
        fillPoly(p.deep, 1f, listOf(
            Offset(tx, ty - 6f * u), Offset(tx - 2.6f * u, ty), Offset(tx + 2.6f * u, ty),
        ))
    }
    // A small accent dot low in the scene.
    drawCircle(p.accent, radius = 1.3f * u, center = Offset(w * s.dotXF, h * 0.76f))
}
