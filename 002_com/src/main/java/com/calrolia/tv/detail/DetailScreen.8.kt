/*
 * Renders a media detail page: a cropped backdrop fills the area when the detail has a backdrop
 * URL, then one content branch is chosen by load state and folder flag, and the back button comes
 * last so it sits above both. Each size is multiplied by the scale factor s, and private helpers
 * draw icons and format rating, runtime and clock text.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail

/**
 * Detail screen. Two modes:
 *  - folder: a grid of child cards.
 *  - movie/episode: backdrop + hero with the play and watched actions.
 * The layout is scaled from a 1920px-wide reference.
 */

private val Dim = Color(0xCCC5C5C5)

@Composable
fun DetailScreen(
    detail: MediaDetail?,
    children: List<MediaCard>,
    onPlay: (MediaDetail) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onSetWatched: (Boolean) -> Unit = {},
    onRemoveFromResume: () -> Unit = {},
  ) {
  val font = FontFamily.Default
  BoxWithConstraints(modifier) {
    // Width in dp over 1920; a 960dp-wide area gives s = 0.5, so the 32-unit status text becomes
    // 16sp.
    val s = maxWidth.value / 1920f
    detail?.backdropUrl?.let { url ->
      AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
      )
    }
    when {
      detail == null -> StatusText("Loading...", font, s)
      detail.isFolder -> FolderView(detail, children, onOpenChild, font, s)
      else -> LeafHero(detail, onPlay, onSetWatched, onRemoveFromResume, font, s)
    }
    // Composed after the content so it draws on top and shows in every branch.
    BackButton(onBack, font, s, Modifier.align(Alignment.TopStart))
  }
}

@Composable
internal fun StatusText(message: String, font: FontFamily, s: Float) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(message, fontFamily = font, fontSize = (32f * s).sp, color = Dim)
  }
}

private fun DrawScope.drawPlay(color: Color) {
  val w = size.width; val h = size.height
  drawPath(Path().apply {
    // Filled triangle pointing right, its tip at 90% width and mid-height.
    moveTo(w * 0.16f, h * 0.10f); lineTo(w * 0.16f, h * 0.90f); lineTo(w * 0.90f, h * 0.50f); close()
  }, color)
}

private fun DrawScope.drawBackChevron(color: Color) {
  val w = size.width; val h = size.height
  // Open path with no close(), so it renders as a stroked chevron whose line width is 14% of the
  // smaller side.
  drawPath(Path().apply { moveTo(w * 0.62f, h * 0.16f); lineTo(w * 0.30f, h * 0.50f); lineTo(w * 0.62f, h * 0.84f) },
    color, style = Stroke(width = size.minDimension * 0.14f))
}

/** Rating as shown on the meta line: drops a "/10"-style suffix and anything up to the last ':'
 *  (e.g. "IMDb: 6.2/10" -> "6.2"); null when nothing is left. */
private fun cleanRating(raw: String?): String? {
  val s = raw?.trim().orEmpty()
  if (s.isEmpty()) return null
  // A value with nothing after its colon, such as "IMDb:", ends empty and yields null.
  return s.substringBefore('/').substringAfterLast(':').trim().takeIf { it.isNotEmpty() }
}

private fun formatRuntime(ms: Long): String {
  // Integer division truncates: 5,400,000 ms is 90 minutes, giving "1h 30m"; under a minute shows
  // "0m".
  val totalMin = (ms / 60_000).toInt(); val h = totalMin / 60; val m = totalMin % 60
  return if (h > 0) "${h}h ${m}m" else "${m}m"
}

/**
 * Truncates rather than rounds to one decimal: 7.86 becomes 78, then 7.8.
 */
private fun formatRating(r: Float): String = ((r * 10).toInt() / 10.0).toString()

private fun formatClock(ms: Long): String {
  // Negative positions clamp to zero; 3,725,000 ms is 3725 s, giving "1:02:05", while 65,000 ms
  // gives "1:05".
  val totalSec = (ms / 1000).coerceAtLeast(0)
  val h = totalSec / 3600; val m = (totalSec % 3600) / 60; val sec = totalSec % 60
  fun Long.two() = if (this < 10) "0$this" else "$this"
  return if (h > 0) "$h:${m.two()}:${sec.two()}" else "$m:${sec.two()}"
}
