/*
 * Shows a comic's pages as a grid with a fixed number of columns, under an uppercase title and a
 * hint line, and scrolls that grid whenever the selected page index changes. The caller owns the
 * selection: the grid only reports it through onSelect and onOpen, which are handed unchanged to
 * every PageCell. The values of selected and columns drive both the scroll logic and the per-cell
 * thumbnail asks. Every size is multiplied by s.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.minimalBringIntoView

private val White = Color(0xFFFFFFFF)
/**
 * Semi-transparent grey for the hint line, against the opaque white of the title.
 */
private val Dim2 = Color(0x99C5C5C5)

// The page title, a hint line and the grid of pages; keeps the selected page in view.
@Composable
internal fun PageGrid(
    reading: ComicReading,
    title: String,
    selected: Int,
    onOpen: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    font: FontFamily,
    s: Float,
    columns: Int,
) {
    val gridState = rememberLazyGridState()

    // Keyed on selected, so each new selection cancels any scroll still animating and measures
    // again from the current layout.
    LaunchedEffect(selected) {
        val info = gridState.layoutInfo
        val visible = info.visibleItemsInfo
        // Example: with selected 9 and 4 columns, the jump targets item 5, so row 4–7 sits on top
        // and page 9 is in the next row.
        if (visible.isEmpty()) {
            // Nothing laid out yet: jump so the selected page sits one row below the top.
            gridState.scrollToItem((selected - columns).coerceAtLeast(0))
            return@LaunchedEffect
        }
        // These indices include rows that are only partly on screen.
        val first = visible.first().index
        val last = visible.last().index
        // A selection already between first and last causes no scroll here. Example with 3
        // columns: selected 7 above the view scrolls to 6; selected 14 below last 11 scrolls to 12
        // - 3 = 9.
        if (selected < first) {
            // Scrolling up: bring the selected row to the top.
            gridState.animateScrollToItem(selected / columns * columns)
        } else if (selected > last) {
            // Scrolling down: keep one row above the selected one.
            gridState.animateScrollToItem((selected / columns * columns - columns).coerceAtLeast(0))
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(start = (80 * s).dp, top = (72 * s).dp, end = (80 * s).dp, bottom = (40 * s).dp),
    ) {
        Text(
            text = title.uppercase(),
            color = White,
            fontSize = (40 * s).sp,
            fontFamily = font,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height((6 * s).dp))
        Text(
            text = ReaderCopy.gridHint(reading.pageCount, selected),
            color = Dim2,
            fontSize = (22 * s).sp,
            fontFamily = font,
            maxLines = 1,
        )
        Spacer(Modifier.height((22 * s).dp))
        // Focus-driven scrolling inside the grid uses minimalBringIntoView instead of the default
        // spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides minimalBringIntoView) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // One cell per page index from 0 to pageCount - 1, so a count of zero leaves the
                // grid empty.
                items(reading.pageCount) { index ->
                    PageCell(
                        reading = reading,
                        index = index,
                        selected = index == selected,
                        asks = GridThumbnails.asks(index, selected, columns),
                        onOpen = onOpen,
                        onSelect = onSelect,
                        font = font,
                        s = s,
                    )
                }
            }
        }
    }
}
