/*
 * Shows the comic reader's two layouts: a grid of page cells with a fixed column count, and a
 * single page image scaled to fit. The grid marks the page whose index equals selected. The single
 * page view unpacks a packed window size to bound the image it loads.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.calrolia.tv.comics.comicPageBounded

/**
 * Setting the shared state makes any composable that reads selected.value recompose.
 */
private fun onSelectPage(selected: MutableState<Int>, page: Int) {
    selected.value = page
}

// ── page grid ──────────────────────────────────────────────────────────────

@Composable
private fun pageGridContent(columns: Int, s: Float, gridState: LazyGridState, reading: ComicReading,
                            selected: Int, onOpen: (Int) -> Unit, onSelect: (Int) -> Unit, font: FontFamily) {
    // Gaps between cells are 16dp times s, so s = 1.5 gives 24dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        verticalArrangement = Arrangement.spacedBy(16f.dp * s),
        horizontalArrangement = Arrangement.spacedBy(16f.dp * s)
    ) {
        // Keying by page index ties each cell to its page across recompositions. For example, 12
        // pages give keys 0 to 11.
        items(reading.pageCount, key = { it }) { i ->
            PageCell(reading, i, i == selected, GridThumbnails.asks(i, selected, columns), onOpen, onSelect, font, s)
        }
    }
}

// ── page view ──────────────────────────────────────────────────────────────

@Composable
private fun pageViewContent(current: Any?, window: Long, page: Int) {
    // Window size is packed as width (high 32 bits) and height (low 32 bits); fall back to 1920x1080.
    val vw = (window shr 32).toInt().takeIf { it > 0 } ?: 1920
    // toInt keeps the low 32 bits. For example, 1280 by 720 packs as (1280 shl 32) or 720, which
    // unpacks to 1280 and 720. A value of zero or less falls back to the default.
    val vh = window.toInt().takeIf { it > 0 } ?: 1080
    // A null current gives a null model. The description counts from 1, so page 0 reads "Page 1".
    AsyncImage(
        model = current?.let { comicPageBounded(it, vw, vh) },
        contentDescription = "Page ${page + 1}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit
    )
}
