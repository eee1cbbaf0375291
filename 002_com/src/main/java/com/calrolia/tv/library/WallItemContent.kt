/*
 * Renders one lazy-grid cell of the wall as a PosterCard for the card at the given index. The cell
 * at focusIndex is bound to firstPosterReq; otherwise the cell at navTargetIndex is bound to
 * navFocusRequester. Every cell reports its own index through onFocused when it gains focus.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderContext

/** Ячейка стены: карточка по индексу; первая и навигационная позиции получают свои запросчики фокуса. */
private class WallItemContent(
    private val items: List<MediaCard>,
    private val onOpenCard: (MediaCard) -> Unit,
    private val font: FontFamily,
    private val scale: Float,
    private val focusIndex: Int,
    private val firstPosterReq: FocusRequester,
    private val navTargetIndex: Int?,
    private val navFocusRequester: FocusRequester,
    private val onFocused: (Int) -> Unit,
    private val ph: PlaceholderContext,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items, because an out-of-range index throws.
        val item = items[index]
        // When focusIndex equals navTargetIndex, the first-poster requester takes priority and
        // navFocusRequester is attached to no cell. The focus callback is remembered per onFocused
        // and index, so it is recreated only when one of them changes.
        PosterCard(
            item = item,
            onClick = onOpenCard,
            font = font,
            scale = scale,
            modifier = (
                if (index == focusIndex) Modifier.focusRequester(firstPosterReq)
                else if (navTargetIndex != null && index == navTargetIndex) Modifier.focusRequester(navFocusRequester)
                else Modifier
                )
                .onFocusChanged(remember(onFocused, index) { { if (it.isFocused) onFocused(index) } }),
            placeholderContext = ph,
        )
    }
}
