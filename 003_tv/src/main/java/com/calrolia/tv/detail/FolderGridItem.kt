/*
 * Renders one folder grid cell as a ChildCard and wires its focus so key navigation and grid entry
 * can target it. A pending navigation target gets the navigation focus requester; otherwise cell 0
 * carries the entry requester. Every cell reports focus into the shared focused index, which
 * FolderKeyNav reads to work out the next step.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard

class FolderGridItem(
    private val items: List<MediaCard>,
    private val navFocusRequester: FocusRequester,
    private val entryFocusRequester: FocusRequester,
    private val focusedIndexState: MutableState<Int>,
    private val onOpenChild: (MediaCard) -> Unit,
    private val font: FontFamily,
    private val cardScale: Float,
    private val navTargetState: MutableState<GridTarget?>,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val child = items[index]
        val navTarget = navTargetState.value
        val isNavTarget = navTarget != null && index == navTarget.index
        val gridFrMod =
            when {
                isNavTarget -> Modifier.focusRequester(navFocusRequester)
                // The nav target wins over cell 0, so when the target is 0 the entry requester is
                // attached to no cell.
                index == 0 -> Modifier.focusRequester(entryFocusRequester)
                else -> Modifier
            }
        val indexedMod =
            gridFrMod.onFocusChanged(
                remember(focusedIndexState, index) { CellFocusListener(index, focusedIndexState) }
            )
        ChildCard(
            card = child,
            onOpen = onOpenChild,
            modifier = indexedMod,
            font = font,
            s = cardScale,
        )
    }
}
