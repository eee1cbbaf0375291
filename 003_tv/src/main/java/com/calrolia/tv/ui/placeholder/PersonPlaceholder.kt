package com.calrolia.tv.ui.placeholder

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

// Opacity of the figure drawn over the gradient.
private const val FIGURE_ALPHA: Float = 0.30f

/**
 * Quiet placeholder portrait: a human-figure silhouette drawn on the canvas over a
 * two-stop vertical gradient picked from the name using [Mulberry32].
 */

@Composable
fun PersonPlaceholder(
  name: String,
  modifier: Modifier = Modifier
) {
  // Keyed on the name alone, so the palette is chosen again only when the name changes.
  val gradient = remember(name) { personPalette(name) }
  // Keyed on the palette so the lambda keeps its identity across recompositions and drawWithCache
  // rebuilds only on a size change.
  val draw: CacheDrawScope.() -> DrawResult = remember(gradient) {
    {
      // Figure sizes scale from the shorter edge so the silhouette fits tiles that are not square.
      val side = minOf(size.width, size.height)
      // Built once per size in the cache scope, so onDrawBehind reuses the brush, the body path and the
      // head geometry instead of rebuilding them every frame.
      val backdrop = Brush.verticalGradient(0f to gradient.top, 1f to gradient.bot)
      val headRadius = side * 0.15f
      val headCenter = Offset(size.width / 2f, size.height * 0.395f)
      val body = bodyPath(
        fx = size.width / 2f,
        base = size.height,
        top = size.height * 0.50f,
        halfBase = side * 0.34f,
        halfShoulder = side * 0.240f,
        shoulderDown = side * 0.10f,
        neckDown = side * 0.02f
      )
      // Head is drawn after the body; on a square tile the head's lower edge sits at 0.545 of the
      // height, overlapping the body top at 0.50.
      onDrawBehind {
        drawRect(brush = backdrop)
        drawPath(path = body, color = gradient.ink, alpha = FIGURE_ALPHA)
        drawCircle(
          color = gradient.ink,
          radius = headRadius,
          center = headCenter,
          alpha = FIGURE_ALPHA
        )
      }
    }
  }
  Spacer(modifier.drawWithCache(draw))
}

fun personPalette(name: String): QuietPalette {
  // Trimming and lowercasing make " Ann" and "ann" pick the same palette.
  val stable = name.trim().lowercase()
  val rng = Mulberry32(placeholderHash(stable))
  return QUIET_PALETTES[rng.nextInt(QUIET_PALETTES.size)]
}
