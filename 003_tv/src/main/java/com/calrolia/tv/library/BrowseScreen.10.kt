package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderContext

// Keeps focus on the now-playing chip: every direction is cancelled.
internal fun FocusProperties.nowPlayingChipFocusLock() {
    // D-pad moves in any direction are cancelled, so focus cannot leave the chip by direction
    // keys.
    left = FocusRequester.Cancel
    right = FocusRequester.Cancel
    up = FocusRequester.Cancel
    down = FocusRequester.Cancel
}

// Tracks a sidebar row's focus and reports when it gains focus.
internal fun sidebarRowFocusChanged(
    onFocused: () -> Unit,
    focused: MutableState<Boolean>,
    state: FocusState,
) {
    // The flag mirrors every focus change, while onFocused fires on each gain and never on loss.
    focused.value = state.isFocused
    if (state.isFocused) onFocused()
}

@Composable
internal fun LazyGridItemScope.wallBackCell(
    backCardReq: FocusRequester,
    onBackFocused: () -> Unit,
    trackList: Boolean,
    onBack: () -> Unit,
    font: FontFamily,
    scale: Float,
) {
    // The callback is remembered against onBackFocused so recomposition does not create a new
    // lambda each time.
    val backModifier = Modifier.focusRequester(backCardReq).onFocusChanged(
        remember(onBackFocused) {
            { f: FocusState ->
                if (f.isFocused) onBackFocused()
            } },
    )
    if (trackList) MusicBackRow(onBack, font, scale, backModifier)
    else BackCard(onBack, font, scale, backModifier)
}

@Composable
internal fun wallPosterCell(
    focusIndex: Int,
    firstPosterReq: FocusRequester,
    navFocusIndex: Int?,
    navFocusReq: FocusRequester,
    onPosterFocused: (Int) -> Unit,
    trackList: Boolean,
    onOpenCard: (com.calrolia.tv.model.MediaCard) -> Unit,
    font: FontFamily,
    scale: Float,
    context: PlaceholderContext,
    onOpenRow: (Int) -> Unit,
    playingRow: Int,
    i: Int,
    card: com.calrolia.tv.model.MediaCard,
) {
    // When i equals both focusIndex and navFocusIndex, the first branch wins, so navFocusReq is
    // left unattached for that cell.
    val mod = focusIndex.let { fi ->
        when {
            // The focus index gets the first-poster requester; the navigation
            // target index gets its own requester.
            i == fi -> Modifier.focusRequester(firstPosterReq)
            navFocusIndex != null && i == navFocusIndex ->
                Modifier.focusRequester(navFocusReq)
            else -> Modifier
        }
    }
    // Keyed on onPosterFocused and i, so the same callback instance is reused across
    // recompositions until either changes. Only a gain of focus is reported, never a loss.
    val cellModifier = mod.onFocusChanged(
        remember(onPosterFocused, i) {
            { f: FocusState ->
                if (f.isFocused) onPosterFocused(i)
            } },
    )
    // Only track rows receive the now-playing flag (i == playingRow). Folder rows and posters
    // ignore playingRow.
    if (!trackList) PosterCard(card, onOpenCard, font, scale, cellModifier, context)
    else if (card.isFolder) MusicFolderRow(card, remember(onOpenRow, i) { { onOpenRow(i) } }, font, scale, cellModifier)
    else MusicTrackRow(card, i == playingRow, remember(onOpenRow, i) { { onOpenRow(i) } }, font, scale, cellModifier)
}

// Item key for the indexed wall cells: the card's id.
internal fun wallCardKey(i: Int, card: com.calrolia.tv.model.MediaCard): Any = card.id

// Item key for the wall's cards: the card at start + i.
internal fun wallItemKey(items: List<MediaCard>, start: Int, i: Int): Any = items[start + i].id

// The wall cell for row i shows index start + i and the card items[start + i].
@Composable
internal fun LazyGridItemScope.wallGridCell(
    cell: @Composable (index: Int, card: MediaCard) -> Unit,
    start: Int,
    items: List<MediaCard>,
    i: Int,
) {
    // Example: start 12 and i 0 give index 12 and items[12]. start + i must be below items.size.
    cell(start + i, items[start + i])
}

// Headers span the full grid line.
internal fun LazyGridItemSpanScope.wallItemSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
internal fun LazyGridItemScope.wallHeader(
    label: String,
    font: FontFamily,
    scale: Float,
) {
    AlsoInHeader(label, font, scale)
}

// Key and cell for the cards listed under the header: index start + i,
// card items[start + i].
internal fun wallSectionItemKey(items: List<MediaCard>, start: Int, i: Int): Any = items[start + i].id

@Composable
internal fun LazyGridItemScope.wallSectionCell(
    cell: @Composable (index: Int, card: MediaCard) -> Unit,
    start: Int,
    items: List<MediaCard>,
    i: Int,
) {
    cell(start + i, items[start + i])
}
