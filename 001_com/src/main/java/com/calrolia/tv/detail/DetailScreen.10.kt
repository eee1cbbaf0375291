/*
 * Renders a folder's children as a six-column lazy grid and draws small focus-dependent pieces of
 * the screen. folderGrid builds a FolderKeyNav from the children and the shared focusedIndex,
 * navGen and navTarget states, and installs it as a preview key handler so it sees key events
 * before the focused card does. The grid content builds a FolderGridItem for each child and
 * renders it by index, passing in the same focusedIndex and navTarget, so key navigation and the
 * items share that state. The private helpers copy FocusState.isFocused into card and back-button
 * focus flags and choose the back chevron's tint.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard

private val White = Color(0xFFFFFFFFL)

private fun LazyGridScope.folderGridContent(
    children: List<MediaCard>,
    navFocusReq: FocusRequester,
    entryReq: FocusRequester,
    focusedIndex: MutableState<Int>,
    onOpenChild: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
    navTarget: MutableState<GridTarget?>,
) {
    // Each item's key comes from folderChildId with its index and card, so the grid tracks items
    // by that key.
    itemsIndexed(children, key = { i, c -> folderChildId(i, c) }) { index, _ ->
        with(FolderGridItem(children, navFocusReq, entryReq, focusedIndex, onOpenChild, font, s, navTarget)) { Item(index) }
    }
}

// Six-column grid of a folder's children; key events are previewed for grid navigation.
@Composable
internal fun folderGrid(
    children: List<MediaCard>,
    focusedIndex: MutableState<Int>,
    navGen: MutableState<Int>,
    navTarget: MutableState<GridTarget?>,
    gridState: LazyGridState,
    onOpenChild: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
    navFocusReq: FocusRequester,
    entryReq: FocusRequester,
) {
    val cols = GridCells.Fixed(6)
    val gridMod = Modifier.fillMaxSize()
    val handler = remember(children, focusedIndex, navGen, navTarget) {
        FolderKeyNav(children, focusedIndex, navGen, navTarget)
    }
    // The lambda is remembered on these keys, so recomposition hands the grid the same content
    // lambda until one of them changes.
    val content: LazyGridScope.() -> Unit = remember(
        children, focusedIndex, onOpenChild, font, s, navTarget,
    ) {
        {
            folderGridContent(
                children, navFocusReq, entryReq, focusedIndex,
                onOpenChild, font, s, navTarget,
            )
        }
    }
    LazyVerticalGrid(
        columns = cols,
        modifier = gridMod.onPreviewKeyEvent(handler),
        state = gridState,
        content = content,
    )
}

private fun childCardFocus(focused: MutableState<Boolean>, it: FocusState) =
    setChildCardFocused(focused, it.isFocused)

private fun backButtonFocus(focused: MutableState<Boolean>, it: FocusState) =
    setBackButtonFocused(focused, it.isFocused)

/**
 * The chevron is full white when active and white at 80% alpha otherwise.
 */
private fun backChevronCanvas(active: Boolean, canvas: DrawScope) =
    canvas.drawBackChevron(if (active) White else White.copy(alpha = 0.8f))
