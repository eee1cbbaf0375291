package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.home.calroliaFontFamily

// ── Palette ──────────────────────────────────────────────────────────────
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Dim = Color(0xCCC5C5C5)                      // 80 % light grey — secondary text

/**
 * Mini-player chip showing the current track's title, artist and playback
 * progress. Tapping it calls [onOpen] when one is given; focus changes the
 * fill and adds a Crimson border.
 */
@Composable
fun NowPlayingChip(
  title: String,
  artist: String?,
  positionMs: Long,
  durationMs: Long,
  isPlaying: Boolean,
  focused: Boolean = false,
  modifier: Modifier = Modifier,
  scale: Float = 1f,
  onOpen: (() -> Unit)? = null
) {
  val fontFamily = calroliaFontFamily()
  // Zero or negative duration yields 0 instead of dividing by zero; the clamp keeps positions past
  // the end or below zero in range. For example, 90000 of 180000 ms gives 0.5, and 200000 of
  // 180000 ms gives 1.
  val progressRatio = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
  // A 3 dp Crimson border is added when focused. The cornerRadius and stroke
  // width track the scale so the chip reads proportionate at any size.
  val cornerRadius = (10f * scale).dp
  // One shape is shared by clip, background and border, so the fill and the focus outline follow
  // the same corners.
  val shape = RoundedCornerShape(cornerRadius)
  // Without onOpen, no tap detection is installed at all. remember(onOpen) builds a new handler
  // only when a different lambda is passed.
  val tapModifier = if (onOpen != null) {
    Modifier.pointerInput(
      Unit,
      remember(onOpen) { PointerInputEventHandler { detectTapGestures(onTap = { onOpen() }) } }
    )
  } else Modifier
  // Translucent dark background, slightly denser when focused; focus mainly
  // reads via the 3 dp Crimson border.
  val chipModifier = modifier.clip(shape).background(
    if (focused) Color(0xF21D2126) else Color(0xCC121417)
  ).let { base ->
    if (focused) base.border(3.dp * scale, Crimson, shape) else base
  }.then(tapModifier)

  Row(
    modifier = chipModifier
      .padding(horizontal = 16.dp * scale, vertical = 10.dp * scale),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Progress ring with the play/pause glyph centred on top of it.
    val swirlSize = 40.dp * scale
    Box(contentAlignment = Alignment.Center) {
      // Progress ring — sized larger than the glyph and drawn first so it
      // sits underneath the play/pause icon (Alignment.Center layers them).
      Canvas(modifier = Modifier.size(swirlSize)) { drawChipRing(progressRatio) }
      Canvas(modifier = Modifier.size(14.dp * scale)) { drawChipGlyph(isPlaying) }
    }

    Spacer(Modifier.width(14.dp * scale))

    Column {
      // The fixed width makes long titles ellipsize instead of widening the chip. Both text rows
      // use the same width.
      Text(
        text = title,
        fontFamily = fontFamily,
        fontSize = (22f * scale).sp,
        color = White,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.width(300.dp * scale)
      )
      val timeStr = "${formatTrackTime(positionMs)} / ${formatTrackTime(durationMs)}"
      // A null or blank artist is dropped, so the line never begins with a bare separator and
      // shows only the time.
      Text(
        text = listOfNotNull(artist?.takeIf { it.isNotBlank() }, timeStr)
          .joinToString("  •  "),
        fontFamily = fontFamily,
        fontSize = (18f * scale).sp,
        color = Dim,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.width(300.dp * scale)
      )
    }
  }
}
