package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.MenuColumn

/**
 * Browse mode: a title, an optional subtitle line and a focusable column of
 * rows on the sidebar plate.
 *
 * Rows take up/down focus only; horizontal moves are cancelled so focus can't
 * leave the blade sideways. Focus and activation are reported upward by index.
 *
 * The number of visible rows is derived from [containerHeight] minus the title
 * band and the top and bottom margins, never less than one.
 */
@Composable
fun BrowseBlade(
    title: String,
    rows: List<BladeRow>,
    requesters: List<FocusRequester>,
    /** The blade's full height, used to fit the visible row count. */
    containerHeight: Dp,
    onRowFocused: (Int) -> Unit,
    onRowActivate: (Int) -> Unit,
    font: FontFamily,
    scale: Float,
    /** Optional info line under the title; null shows the title alone. */
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The title band is taller when a subtitle is shown.
    val rowHeight = 64.dp * scale
    val titleBand = (if (subtitle == null) 72.dp else 128.dp) * scale
    val edgeAir = 48.dp * scale
    // With no subtitle at scale 1, a 720dp container gives (720 - 72 - 96) / 64 = 8.6, truncated
    // to 8 rows. A container shorter than the title band and margins gives zero or less, which is
    // raised to 1.
    val visibleRows =
        ((containerHeight - titleBand - edgeAir * 2) / rowHeight).toInt().coerceAtLeast(1)

    Box(
        modifier
            .background(sidebarPlate),
        contentAlignment = Alignment.TopStart,
    ) {
        // The title, subtitle and rows are centred vertically as one group. The title band values
        // are not used for layout here.
        Column(Modifier.fillMaxSize().padding(start = 56.dp * scale), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            Text(title, fontSize = (24f * scale).sp, color = dark2, fontFamily = font)
            if (subtitle != null) {
                Spacer(Modifier.height(8.dp * scale))
                Text(
                    subtitle,
                    fontSize = (22f * scale).sp,
                    color = dark1,
                    fontFamily = font,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 16.dp * scale),
                )
            }
            Spacer(Modifier.height(18.dp * scale))

            MenuColumn(
                rowCount = rows.size,
                pinnedCount = 0,
                rowHeight = rowHeight,
                requesters = requesters,
                scale = scale,
                // Only as tall as the rows actually shown.
                containerHeight = rowHeight * minOf(rows.size, visibleRows),
                maxVisibleRows = visibleRows,
                arrowGap = 6.dp * scale,
            ) { i, rowModifier ->
                BladeRowContent(
                    row = rows[i],
                    font = font,
                    scale = scale,
                    onFocused = { onRowFocused(i) },
                    onActivate = { onRowActivate(i) },
                    modifier = rowModifier,
                )
            }
        }
    }
}

@Composable
private fun BladeRowContent(
    row: BladeRow,
    font: FontFamily,
    scale: Float,
    onFocused: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each row keeps its own focus flag. It is seeded false, so nothing is highlighted until the
    // first focus event arrives.
    var hasFocus by remember { mutableStateOf(false) }
    // Indication is null, so there is no press ripple. The focused look comes only from the text
    // size and colour below.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .focusProperties {
                // Cancelling both sideways moves keeps focus inside this column of rows.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .onFocusChanged {
                hasFocus = it.isFocused
                // The index is reported only when focus is gained. Losing focus just clears the
                // local highlight.
                if (it.isFocused) onFocused()
            }
            .clickable(interactionSource = interaction, indication = null, onClick = { onActivate() }),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = row.label,
            fontSize = ((if (hasFocus) 32f else 28f) * scale).sp,
            color = when {
                // Focus outranks the active flag, so the focused row is always crimson even when
                // it is also the active one.
                hasFocus -> crimson
                // The row for the item currently being browsed.
                row.active -> white
                else -> dark1
            },
            fontFamily = font,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 16.dp * scale),
        )
    }
}
