/*
 * Renders a TV home screen whose every size is scaled from the window width: a full-screen cropped
 * background image, a dark left-to-right gradient, a logo over its own scrim image, a vertical
 * library menu and a ticking clock. HomeScreen computes the scale factor s once and passes it to
 * LeftMenu, MenuEntry and Clock, which multiply every size and offset by it. LeftMenu creates one
 * FocusRequester per library, moves focus to the first entry when the list arrives, and hands each
 * row to MenuColumn. Each MenuEntry tracks its own focus to restyle itself and forwards clicks to
 * onSelectLibrary, while Clock refreshes its text every second for as long as it is composed.
 */
package com.calrolia.tv.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.MenuColumn
import com.calrolia.tv.designsystem.pinnedMenuTailCount
import com.calrolia.tv.model.Library
import kotlinx.coroutines.delay

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
/**
 * Both greys share one RGB value and differ only in alpha, so the AM/PM marker is much fainter
 * than the date and the status message.
 */
private val DimDate = Color(0xCCC5C5C5)
private val DimAmPm = Color(0x4DC5C5C5)

/**
 * Used by the menu labels and the status message only; the clock texts are drawn without a shadow.
 */
private val TextShadow =
  Shadow(color = Color(0xDD000000), offset = Offset(2f, 2f), blurRadius = 4f)

/** Home: library menu on the left and a clock at the bottom right; the focused entry is drawn in Crimson. */
@Composable
fun HomeScreen(
  libraries: List<Library>,
  onSelectLibrary: (Library) -> Unit,
  modifier: Modifier = Modifier,
  statusMessage: String? = null,
) {
  val font = calroliaFontFamily()
  BoxWithConstraints(modifier = modifier.fillMaxSize()) {
    // Heights scale by width too, so at 960dp wide s is 0.5 and a 46-unit menu row becomes 23dp
    // whatever the screen height.
    val s = maxWidth.value / 1920f // 1.0 at a width of 1920dp
    Image(
      painter = wallpaperPainter(),
      contentDescription = null,
      contentScale = ContentScale.Crop,
      modifier = Modifier.fillMaxSize(),
    )
    // Dark scrim fading left -> right.
    Box(
      modifier =
        Modifier.fillMaxSize()
          .background(
            Brush.horizontalGradient(
              0f to Color(0xCC000000),
              0.40f to Color.Transparent,
            )
          )
    )
    // Logo and its scrim, placed to the right of the menu.
    Image(
      painter = logoScrimPainter(),
      contentDescription = null,
      modifier = Modifier.offset(x = (385.6f * s).dp, y = (340.3f * s).dp).size(width = (1396f * s).dp, height = (313f * s).dp),
    )
    // Children of the box stack in composition order, so the logo is drawn over its scrim, and
    // both are drawn under the menu and clock composed after them.
    Image(
      painter = logoPainter(),
      contentDescription = "Calrolia",
      modifier = Modifier.offset(x = (609.6f * s).dp, y = (246.3f * s).dp).size(width = (948f * s).dp, height = (501f * s).dp),
    )
    // The negative offset pushes the menu 30 scaled units past the left edge. containerHeight is
    // passed the box's maxHeight so MenuColumn gets the full available height.
    LeftMenu(
      libraries = libraries,
      onSelectLibrary = onSelectLibrary,
      statusMessage = statusMessage,
      font = font,
      s = s,
      containerHeight = maxHeight,
      modifier = Modifier.offset(x = (-30f * s).dp).width((428f * s).dp),
    )
    Clock(s = s, font = font, modifier = Modifier.align(Alignment.BottomEnd).padding(end = (80f * s).dp, bottom = (62f * s).dp))
  }
}

@Composable
private fun LeftMenu(
  libraries: List<Library>,
  onSelectLibrary: (Library) -> Unit,
  statusMessage: String?,
  font: FontFamily,
  s: Float,
  containerHeight: Dp,
  modifier: Modifier = Modifier,
) {
  // Keyed on the size, not the list: a new list of equal length keeps the same requesters, and any
  // length change rebuilds them. This keeps requesters indexable by the same positions as
  // libraries.
  val requesters = remember(libraries.size) { List(libraries.size) { FocusRequester() } }
  // Restarts whenever a non-equal list arrives and then moves focus back to the first entry.
  // runCatching keeps a failed focus request from ending the effect with an exception.
  LaunchedEffect(libraries) {
    if (libraries.isNotEmpty()) runCatching { requesters[0].requestFocus() }
  }

  // With no libraries, only the optional status message is shown, right-aligned in the menu's
  // width. The early return keeps MenuColumn from ever receiving a count of zero.
  if (libraries.isEmpty()) {
    if (statusMessage != null) {
      Column(modifier = modifier) {
        Text(
          text = statusMessage,
          color = DimDate,
          fontSize = (26f * s).sp,
          fontFamily = font,
          textAlign = TextAlign.End,
          modifier = Modifier.fillMaxWidth().padding(end = (30f * s).dp),
          style = TextStyle(shadow = TextShadow),
        )
      }
    }
    return
  }

  // Receives every library's collectionType in menu order; its result goes to MenuColumn as
  // pinnedCount.
  val pinnedCount = pinnedMenuTailCount(libraries.map { it.collectionType })

  // MenuColumn calls the lambda with a row index and a per-row modifier, which must reach the
  // entry. The click handler looks up libraries[index] when the click happens.
  MenuColumn(
    count = libraries.size,
    pinnedCount = pinnedCount,
    bottomPadding = (80f * s).dp,
    requesters = requesters,
    modifier = modifier,
    s = s,
    containerHeight = containerHeight,
    rowHeight = (46f * s).dp,
  ) { index, itemModifier ->
    MenuEntry(
      label = libraries[index].name,
      font = font,
      s = s,
      onClick = { onSelectLibrary(libraries[index]) },
      modifier = itemModifier,
    )
  }
}

@Composable
private fun MenuEntry(
  label: String,
  font: FontFamily,
  s: Float,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // With indication set to null, no press effect is drawn, so focus shows only through the label's
  // colour and size.
  val interaction = remember { MutableInteractionSource() }
  var focused by remember { mutableStateOf(false) }
  // The focus modifiers sit before clickable, so they act on the focus target that clickable
  // provides.
  Box(
    modifier =
      modifier
        .focusProperties { right = FocusRequester.Cancel } // no navigation to the right
        .onFocusChanged { focused = it.isFocused }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    contentAlignment = Alignment.CenterEnd,
  ) {
    // Label is clipped to its own row bounds; the focused label scrolls sideways (marquee).
    Text(
      text = label.uppercase(),
      color = if (focused) Crimson else White,
      fontSize = ((if (focused) 52f else 40f) * s).sp,
      fontFamily = font,
      textAlign = TextAlign.End,
      maxLines = 1,
      modifier =
        Modifier.fillMaxWidth()
          .padding(start = (34f * s).dp, end = (30f * s).dp)
          .clipToBounds()
          .then(if (focused) Modifier.basicMarquee() else Modifier),
      style = TextStyle(shadow = TextShadow),
    )
  }
}

@Composable
private fun Clock(s: Float, font: FontFamily, modifier: Modifier = Modifier) {
  // Seeded immediately so the first frame already shows the time instead of waiting a second.
  var clock by remember { mutableStateOf(currentClock()) }
  // Runs until Clock leaves composition, which cancels the delay. Because ticks are a second apart
  // and not aligned to the wall clock, a change of minute can appear up to about a second late.
  LaunchedEffect(Unit) {
    while (true) {
      delay(1_000)
      clock = currentClock()
    }
  }
  Column(modifier = modifier, horizontalAlignment = Alignment.End) {
    // Bottom alignment sets the 38-size AM/PM text on the lower edge of the 52-size time rather
    // than centring it.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
      Text(text = clock.time, color = Crimson, fontSize = (52f * s).sp, fontFamily = font)
      Text(
        text = clock.amPm,
        color = DimAmPm,
        fontSize = (38f * s).sp,
        fontFamily = font,
        modifier = Modifier.padding(start = (6f * s).dp),
      )
    }
    Text(text = clock.date, color = DimDate, fontSize = (26f * s).sp, fontFamily = font)
  }
}
