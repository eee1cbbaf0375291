/*
 * Turns placeholder parameters into a drawable scene in two phases. In the cache phase,
 * buildPlaceholderScene picks a vertical gradient background and measures and places the text
 * lines for each flavour. At draw time, drawPlaceholderScene paints that background, then the
 * flavour's body, then the prepared lines. Text sizes are in units of height/180, fitted by
 * TitleFitter against the flavour's FitOptions and centred horizontally on fixed baselines.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Title fit bounds for portrait, wide and quiet tiles.
internal val PORTRAIT_FIT = FitOptions(11.5f, 8.2f, 10.2f, 6.9f)
internal val WIDE_FIT = FitOptions(13.5f, 8.6f, 12.0f, 7.4f)
internal val QUIET_FIT = FitOptions(8.8f, 6.8f, 8.2f, 6.4f)

private const val FS_STEP = 0.25f
private const val SPLIT_REF_FS = 10f
private const val ELLIPSIS = "…"
internal val TRAILING_JUNK = Regex("[\\s.,:;-]+$") // "Fin." → "Fin"

/**
 * Builds the scene for [params] in the cache phase. Key-art titles use the wide fit when
 * [landscape] is set or the tile is wider than tall.
 */
fun CacheDrawScope.buildPlaceholderScene(
    params: PlaceholderParams,
    measurer: TextMeasurer,
    font: FontFamily,
    landscape: Boolean,
): PlaceholderScene = when (params) {
    is PlaceholderParams.KeyArt -> {
        val bg = Brush.verticalGradient(listOf(params.palette.top, params.palette.bot))
        // A tile wider than tall uses the wide fit even when landscape is false; a square tile
        // uses the portrait fit unless landscape is set.
        val wide = landscape || size.width > size.height
        PlaceholderScene(params, bg, buildKeyArtText(params, measurer, font, wide))
    }
    is PlaceholderParams.Quiet -> {
        val bg = Brush.verticalGradient(listOf(params.palette.top, params.palette.bot))
        PlaceholderScene(params, bg, buildQuietText(params, measurer, font))
    }
    is PlaceholderParams.Preview -> buildPreviewScene(params, measurer)
}

/** Paints a built scene: background, the flavour's body, then the measured text lines. */
fun DrawScope.drawPlaceholderScene(scene: PlaceholderScene) {
    drawRect(scene.background)
    val p = scene.params
    when (p) {
        is PlaceholderParams.KeyArt -> if (p.flip) {
            // Mirror the key-art body horizontally about the centre; the text is drawn unmirrored below.
            val drawContext = drawContext
            // The size is captured before the transform and written back in finally, along with
            // the canvas restore, so the mirror is undone even if the body drawing throws.
            val size = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(-1f, 1f, center)
                drawKeyArtBody(p)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = size
            }
        } else drawKeyArtBody(p)
        is PlaceholderParams.Quiet -> drawQuietBody(p)
        is PlaceholderParams.Preview -> drawPreviewBody(p, scene)
    }
    // Text is drawn last and outside the mirrored block, so it sits above the body and is never
    // flipped.
    scene.text.forEach { drawText(it.layout, topLeft = it.topLeft) }
}

// ── TEXT BUILD (cache phase) ────────────────────────────────────────────────────────────────────

internal fun join(words: List<String>, from: Int, to: Int): String = words.subList(from, to).joinToString(" ")

internal fun CacheDrawScope.buildKeyArtText(
    p: PlaceholderParams.KeyArt, measurer: TextMeasurer, font: FontFamily, wide: Boolean,
): List<PlacedLine> {
    // An empty title yields no lines, so only the background and body are painted.
    if (p.displayTitle.isEmpty()) return emptyList()
    // One unit is 1/180 of the height: a 360 px tall tile gives u = 2, so a fitted size of 10
    // becomes 20 px.
    val u = size.height / 180f
    val zone = TEMPLATE_TITLE_ZONE[p.templateIndex]
    // The deep text colour is used only by bottom-zone templates flagged in TEMPLATE_DEEP_TEXT.
    val titleColor = if (zone == TitleZone.BOTTOM && TEMPLATE_DEEP_TEXT[p.templateIndex]) p.palette.textDeep else p.palette.text
    val styleFor: (Float) -> TextStyle = { fs ->
        TextStyle(
            color = titleColor, fontSize = (fs * u).toSp(),
            fontWeight = FontWeight.W700, fontFamily = font,
        )
    }
    // The available width leaves 8 units on each side, so a 640 px wide tile with u = 2 fits
    // titles into 608 px.
    val fitter = TitleFitter(measurer, styleFor, size.width - 16f * u)
    val fit = fitter.fit(p.displayTitle, if (wide) WIDE_FIT else PORTRAIT_FIT)
    val lineH = fit.fsVb * 1.34f * u

    // In the top zone, the first baseline is fixed at 12.8% of the height and a second line stacks
    // below it. In the bottom zone, the last baseline is fixed at 88.5%, so a second line pushes
    // the first one up.
    val baselines = if (zone == TitleZone.TOP) {
        val t = size.height * 0.128f
        if (fit.lines.size == 2) listOf(t, t + lineH) else listOf(t)
    } else {
        val bot = size.height * 0.885f
        // With height 360, u = 2 and fsVb 10, lineH is 26.8, so the two baselines fall at 291.8
        // and 318.6.
        if (fit.lines.size == 2) listOf(bot - lineH, bot) else listOf(bot)
    }
    val placed = fit.lines.mapIndexed { i, line ->
        val tl = measurer.measure(AnnotatedString(line), styleFor(fit.fsVb))
        // Subtracting firstBaseline from the target turns the baseline position into the layout's
        // top-left y coordinate.
        PlacedLine(tl, Offset(((size.width - tl.size.width) / 2f), baselines[i] - tl.firstBaseline))
    }
    return placed
}

internal fun CacheDrawScope.buildQuietText(
    p: PlaceholderParams.Quiet, measurer: TextMeasurer, font: FontFamily,
): List<PlacedLine> {
    val u = size.height / 180f
    val ink = p.palette.ink
    val out = mutableListOf<PlacedLine>()
    if (p.monogram) {
        val g = AnnotatedString(p.initial)
        // The monogram is drawn at 20% ink alpha so it stays faint behind the name.
        val ts = TextStyle(
            color = ink.copy(alpha = 0.20f), fontSize = (58f * u).toSp(),
            fontWeight = FontWeight.W700, fontFamily = font,
        )
        val tl = measurer.measure(g, ts)
        // Monogram at 58/180 of the height, centred horizontally with its baseline at 102/180.
        out += PlacedLine(tl, Offset((size.width - tl.size.width) / 2f, (102f * u) - tl.firstBaseline))
    }
    if (p.displayName.isNotEmpty()) {
        val styleFor: (Float) -> TextStyle = { fs ->
            TextStyle(
                color = ink, fontSize = (fs * u).toSp(), fontWeight = FontWeight.W700,
                fontFamily = font,
            )
        }
        // The name gets 10 units of margin on each side, wider than the 8 used for key-art titles.
        val fitter = TitleFitter(measurer, styleFor, size.width - 20f * u)
        val fit = fitter.fit(p.displayName, QUIET_FIT)
        // A single line sits lower, at 140 units; two lines start at 136 units. With fsVb 8, the
        // second baseline lands at 136 + 11.2 = 147.2 units.
        val ys = if (fit.lines.size == 2) listOf(136f * u, 136f * u + fit.fsVb * 1.4f * u) else listOf(140f * u)
        fit.lines.forEachIndexed { i, line ->
            val tl = measurer.measure(AnnotatedString(line), styleFor(fit.fsVb))
            out += PlacedLine(tl, Offset((size.width - tl.size.width) / 2f, ys[i] - tl.firstBaseline))
        }
    }
    return out
}
