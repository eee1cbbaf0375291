package com.calrolia.tv.library

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderContext

// The wall grid and the small state helpers it relies on. Members declared elsewhere in this
// class, used here:
//   private fun wallItemKey(index: Int, card: MediaCard): Any
//   private fun wallSectionKey(items: List<MediaCard>, start: Int, index: Int): Any
//   @Composable private fun wallSectionItem(cell: @Composable (Int, MediaCard) -> Unit, start: Int, items: List<MediaCard>, scope: LazyGridItemScope, index: Int)
//   private fun wallTailKey(items: List<MediaCard>, start: Int, index: Int): Any
//   @Composable private fun wallTailItem(cell: @Composable (Int, MediaCard) -> Unit, start: Int, items: List<MediaCard>, scope: LazyGridItemScope, index: Int)
//   private fun wallHeaderSpan(scope: LazyGridItemSpanScope): GridItemSpan
//   @Composable private fun wallHeaderItem(label: String, font: FontFamily, scale: Float, scope: LazyGridItemScope)
//   @Composable private fun wallBackCard(backCardReq: FocusRequester, onBackFocused: () -> Unit, trackList: Boolean, onBack: () -> Unit, font: FontFamily, scale: Float, scope: LazyGridItemScope)
//   @Composable private fun wallPosterCell(focusIndex: Int, firstPosterReq: FocusRequester, navFocusIndex: Int?, navFocusReq: FocusRequester, onPosterFocused: (Int) -> Unit, trackList: Boolean, onOpenCard: (MediaCard) -> Unit, font: FontFamily, scale: Float, context: PlaceholderContext, onOpenRow: (Int) -> Unit, playingRow: Int, index: Int, card: MediaCard)
//   fun stepWallFocus(state: MutableState<Int>, state1: MutableState<Int>, i: Int, z: Boolean = false)
//   fun setNavTransition(navTransition: MutableState<Boolean>, z: Boolean)
object BrowseScreenKt {
    @Composable
    internal fun wallGrid(
        columns: Int,
        gridState: LazyGridState,
        backCardReq: FocusRequester,
        onBackFocused: () -> Unit,
        trackList: Boolean,
        onBack: () -> Unit,
        font: FontFamily,
        scale: Float,
        focusIndex: Int,
        firstPosterReq: FocusRequester,
        navFocusIndex: Int?,
        navFocusReq: FocusRequester,
        onPosterFocused: (Int) -> Unit,
        onOpenCard: (MediaCard) -> Unit,
        context: PlaceholderContext,
        onOpenRow: (Int) -> Unit,
        playingRow: Int,
        layout: WallLayout,
        items: List<MediaCard>
    ) {
        LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize(), gridState) {
            // The back card is always the first grid cell, so poster cells sit one slot after
            // their list index.
            item("..") {
                wallBackCell(
                    backCardReq, onBackFocused, trackList, onBack, font, scale,
                )
            }
            // One cell lambda serves both the flat and the sectioned layouts, so posters get the
            // same focus and click wiring in either case.
            val cell: @Composable (Int, MediaCard) -> Unit = { index, card ->
                wallPosterCell(
                    focusIndex, firstPosterReq, navFocusIndex, navFocusReq,
                    onPosterFocused, trackList, onOpenCard, font, scale, context, onOpenRow,
                    playingRow, index, card
                )
            }
            if (!layout.sectioned) {
                itemsIndexed(items, { index: Int, card: MediaCard -> wallCardKey(index, card) }) { index: Int, it: MediaCard ->
                    cell(index, it)
                }
            } else {
                // Each section's cards come first, followed by that section's header row.
                var from = 0
                for (section in 0 until layout.sectionCount) {
                    // Copied into a val because the key and content lambdas run later; capturing
                    // the var `from` would make every section read its final value.
                    val start = from
                    // sectionStart(section) is the exclusive end of this section's cards, so it
                    // must never decrease and must not exceed items.size. With 10 items and starts
                    // 4 and 7, the grid holds cards 0–3, header 0, cards 4–6, header 1, then cards
                    // 7–9.
                    val end = layout.sectionStart(section)
                    items(
                        end - start,
                        { index: Int -> wallSectionItemKey(items, start, index) }
                    ) { index: Int ->
                        wallSectionCell(
                            cell, start, items, index
                        )
                    }
                    val label = layout.labels.get(section)
                    // All headers share the "also-in" content type so their compositions can be
                    // reused. Each header's key comes from layout.headerKeys, so those keys must
                    // differ from every card key.
                    item(
                        layout.headerKeys.get(section),
                        { wallItemSpan() },
                        "also-in"
                    ) {
                        wallHeader(
                            label,
                            font,
                            scale,
                        )
                    }
                    from = end
                }
                // The tail holds every card after the last section boundary. With sectionCount 0,
                // the whole list lands here.
                val start = from
                items(
                    items.size - start,
                    { index: Int -> wallItemKey(items, start, index) }
                ) { index: Int ->
                    wallGridCell(
                        cell, start, items,
                        index
                    )
                }
            }
        }
    }

    private fun leaveTransportPanelStep(navGen: MutableState<Int>, navTarget: MutableState<WallStep?>, it: Int) {
        // Calls stepWallFocus with its last flag left at its default of false.
        stepWallFocus(navGen, navTarget, it)
    }

    private fun leaveTransportPanelTransition(navTransition: MutableState<Boolean>, it: Boolean) {
        writeNavTransition(navTransition, it)
    }


}
