/*
 * Holds the handlers and small helpers that the browse screen passes to its sidebar, wall, search
 * field, letter rail and blade panels. Each one works only on the Compose state and focus
 * requesters it is given, and shared behaviour is left to helpers such as applySort, applyFilter,
 * switchBladePanel, enterWall and applyWallRoute. The focus handlers set the shared zone only when
 * their target gains focus, so the zone names the area that most recently took focus. Blade
 * activation turns a row index into an action that depends on which panel is open.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontFamily
import com.calrolia.tv.home.ClockText
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.RatingBucket
import com.calrolia.tv.photos.PhotoDestination
import com.calrolia.tv.photos.PhotoRouting
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.player.AudioPlaybackState
import kotlinx.coroutines.CoroutineScope

// Activates the focused row of whichever blade panel is open.
internal fun BrowseScreen_activateBladeRow(
    sortMusicRow: Int,
    sortPhotosRow: Int,
    sortExtraRow: Int,
    sortExtra: SortLadder.Extra?,
    filterGenreRow: Int,
    filterRatingBase: Int,
    filter: BrowseFilter,
    bladePanel: MutableState<BladePanel>,
    sort: BrowseSort,
    onSortChange: (BrowseSort) -> Unit,
    zone: MutableState<BrowseZone>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    navTransition: MutableState<Boolean>,
    focusedWallIndex: MutableState<Int>,
    music: BrowseMusic?,
    bladeReqs: List<FocusRequester>,
    bladeFocusRow: MutableState<Int>,
    transportActs: MutableState<List<MusicTransport.Act>?>,
    bladeRaise: MutableState<MusicTransport.Raise?>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int,
    anchorScope: kotlinx.coroutines.CoroutineScope,
    onSetSlideshowOrder: (SlideshowOrder) -> Unit,
    onSetSlideshowSeconds: (Int) -> Unit,
    drill: List<FolderEntry>,
    categoryId: String,
    onStartSlideshow: (List<MediaCard>, String, Boolean, SlideshowOrder) -> Unit,
    loadedItems: List<MediaCard>,
    onFilterChange: (BrowseFilter) -> Unit,
    genreOptions: MutableState<List<String>?>,
    index: Int,
) {
    // The index is a row number inside the open panel, so the same number means different actions
    // in the Sort, Filter and Genre panels.
    when (bladePanel.value) {
        BladePanel.Sort -> when {
            // The first BrowseSort.entries.size rows map one to one onto sort values. This range
            // is checked first, so a music, photos or extra row number inside it would apply a
            // sort instead.
            index in BrowseSort.entries.indices -> applySort(sort, onSortChange, zone, firstPosterReq, backCardReq, navTransition, focusedWallIndex, BrowseSort.entries[index])
            index == sortMusicRow -> switchBladePanel(music, bladeReqs, bladeFocusRow, transportActs, bladePanel, BladePanel.Transport)
            index == sortPhotosRow -> switchBladePanel(music, bladeReqs, bladeFocusRow, transportActs, bladePanel, BladePanel.Photos)
            // Filters is the only extra action. When sortExtra is null the extra row does nothing.
            index == sortExtraRow -> when (sortExtra) {
                SortLadder.Extra.Filters -> switchBladePanel(music, bladeReqs, bladeFocusRow, transportActs, bladePanel, BladePanel.Filter)
                null -> Unit
            }
        }
        BladePanel.Photos -> activatePhotosRow(onSetSlideshowOrder, onSetSlideshowSeconds, drill, categoryId, onStartSlideshow, loadedItems, index)
        // Transport rows are given the navigation and sidebar state as well as the music state.
        BladePanel.Transport -> activateTransportRow(music, transportActs, bladeRaise, navGen, navTarget, navTransition, sidebarReqs, selectedIndex, anchorScope, index)
        // Row 0 is checked before filterGenreRow, and any other row is read as a rating row.
        BladePanel.Filter -> when (index) {
            0 -> applyFilter(filter, onFilterChange, focusedWallIndex, BrowseFilter.None)
            filterGenreRow -> switchBladePanel(music, bladeReqs, bladeFocusRow, transportActs, bladePanel, BladePanel.Genre)
            else -> {
                // Picking the active rating again clears it.
                val tapped = RatingBucket.entries.getOrNull(index - filterRatingBase)
                // The rating index is offset by filterRatingBase. With a base of 2, row 3 picks
                // RatingBucket.entries[1]. A row outside the entries gives null through getOrNull,
                // which clears the rating.
                applyFilter(filter, onFilterChange, focusedWallIndex, filter.copy(rating = tapped.takeIf { it != filter.rating }))
            }
        }
        BladePanel.Genre -> {
            // Row 0 clears the genre; the rest map onto the loaded genre options.
            val tapped = if (index == 0) null else genreOptions.value.orEmpty().getOrNull(index - 1)
            applyFilter(filter, onFilterChange, focusedWallIndex, filter.copy(genre = tapped))
            // The filter is applied first, and then the blade goes back to the Filter panel. A
            // genre pick therefore always returns to Filter.
            switchBladePanel(music, bladeReqs, bladeFocusRow, transportActs, bladePanel, BladePanel.Filter)
        }
    }
}

// Delegate accessors for the state held by NowPlayingChipHost, SidebarRow and WallClock.
internal fun NowPlayingChipHost_positionMs(positionMs: State<Long>): Long = positionMs.value

internal fun NowPlayingChipHost_playbackState(playbackState: State<AudioPlaybackState>): AudioPlaybackState =
    playbackState.value

internal fun SidebarRow_focused(focused: MutableState<Boolean>): Boolean = focused.value

/**
 * Writes straight to the state the SidebarRow reads.
 */
internal fun SidebarRow_setFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

internal fun WallClock_clock(clock: MutableState<ClockText>): ClockText = clock.value

internal fun WallClock_setClock(clock: MutableState<ClockText>, text: ClockText) {
    clock.value = text
}

// Default no-op callbacks for BrowseScreen.
internal fun BrowseScreen_defaultSortChange(it: BrowseSort) = Unit

internal fun BrowseScreen_defaultFilterChange(it: BrowseFilter) = Unit

/**
 * Losing focus leaves the zone as it is. Only the next area to gain focus changes it.
 */
internal fun BrowseScreen_onSidebarFocusChanged(zone: MutableState<BrowseZone>, it: FocusState) {
    if (it.hasFocus) {
        zone.value = BrowseZone.Sidebar
    }
}

// One library row of the sidebar: focusing previews the library unless a
// navigation transition is running; activating previews it and enters the wall.
@Composable
internal fun BrowseScreen_SidebarItem(
    libraries: List<Library>,
    selectedIndex: Int,
    calroliaFont: FontFamily,
    s: Float,
    onPreviewCategory: (String) -> Unit,
    navTransition: MutableState<Boolean>,
    zone: MutableState<BrowseZone>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    index: Int,
    rowModifier: Modifier,
) {
    // The index must be valid for libraries, because a plain index lookup throws when it is out of
    // range.
    val library = libraries[index]
    // The lambda is rebuilt only when onPreviewCategory or library changes. navTransition is read
    // when the lambda runs, so it always sees the current flag.
    val onFocused: () -> Unit = remember(onPreviewCategory, library) {
        {
            // While navTransition is true, focus landing on a row does not change the preview.
            if (!navTransition.value) {
                onPreviewCategory(library.id)
            }
        }
    }
    val onActivate: () -> Unit = remember(onPreviewCategory, library) {
        {
            // Clearing the flag first means activation always previews and enters the wall, even
            // during a transition.
            navTransition.value = false
            onPreviewCategory(library.id)
            // The wall is entered only after the preview request has been made for this library.
            enterWall(zone, firstPosterReq, backCardReq)
        }
    }
    SidebarRow(
        label = library.name,
        selected = index == selectedIndex,
        font = calroliaFont,
        scale = s,
        collectionType = library.collectionType.orEmpty(),
        onFocused = onFocused,
        onActivate = onActivate,
        modifier = rowModifier,
    )
}

internal fun BrowseScreen_onWallFocusChanged(zone: MutableState<BrowseZone>, it: FocusState) {
    if (it.hasFocus) {
        // Same rule as the sidebar: the wall zone is set only when the wall gains focus.
        zone.value = BrowseZone.Wall
    }
}

internal fun BrowseScreen_onMusicRowOpen(
    loadedItems: List<MediaCard>,
    playingId: String?,
    music: BrowseMusic?,
    onOpenLeaf: (String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    anchorScope: CoroutineScope,
    navTransition: MutableState<Boolean>,
    backCardReq: FocusRequester,
    gridState: LazyGridState,
    index: Int,
) {
    // Passes every argument through to openMusicRow in the same order.
    openMusicRow(loadedItems, playingId, music, onOpenLeaf, onDrillInto, anchorScope, navTransition, backCardReq, gridState, index)
}

// Folders drill in behind the back card; photos open the photo viewer when
// one is wired; everything else opens as a leaf.
internal fun BrowseScreen_onCardOpen(
    onOpenPhotos: ((List<MediaCard>, String) -> Unit)?,
    loadedItems: List<MediaCard>,
    onOpenLeaf: (String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    anchorScope: CoroutineScope,
    navTransition: MutableState<Boolean>,
    backCardReq: FocusRequester,
    gridState: LazyGridState,
    card: MediaCard,
) {
    val photos = onOpenPhotos
    // Folders are checked first, so a folder always drills in, whatever the photo routing says.
    if (card.isFolder) {
        // onDrillInto runs inside the block passed to anchorBackCardThen, which is given the
        // scope, transition flag, back-card requester and grid state.
        anchorBackCardThen(anchorScope, navTransition, backCardReq, gridState) {
            onDrillInto(FolderEntry(card.id, MusicLabel.of(card), card.itemType))
        }
    } else if (photos != null && PhotoRouting.destinationFor(card) == PhotoDestination.Photos) {
        // The viewer receives the whole loaded list together with the tapped card's id.
        photos(loadedItems, card.id)
    } else {
        onOpenLeaf(card.id)
    }
}

internal fun BrowseScreen_onWallFocusIndex(
    focusedWallIndex: MutableState<Int>,
    restoreHold: MutableState<Boolean>,
    i: Int,
) {
    focusedWallIndex.value = i
    // Every focus report from the wall clears restoreHold, so the hold does not outlast the next
    // wall focus.
    restoreHold.value = false
}

/**
 * The search container and the search field both set the Search zone.
 */
internal fun BrowseScreen_onSearchFocusChanged(zone: MutableState<BrowseZone>, it: FocusState) {
    if (it.hasFocus) {
        zone.value = BrowseZone.Search
    }
}

internal fun BrowseScreen_onSearchTerm(
    filter: BrowseFilter,
    onFilterChange: (BrowseFilter) -> Unit,
    focusedWallIndex: MutableState<Int>,
    it: String,
) {
    applySearch(filter, onFilterChange, focusedWallIndex, it)
}

internal fun BrowseScreen_onSearchUp(
    transportReachable: Boolean,
    focusedWallIndex: MutableState<Int>,
    columns: Int,
    state: MutableState<LibraryUiState>,
    total: MutableState<Int>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    chipReq: FocusRequester,
    searchReq: FocusRequester,
) {
    // The route is built from the current focused index, a layout computed fresh from columns and
    // state, the total item count, and whether the transport can be reached.
    applyWallRoute(
        navGen,
        navTarget,
        chipReq,
        searchReq,
        WallRoute.upFromSearch(
            focusedWallIndex.value,
            freshLayout(columns, state),
            total.value,
            transportReachable,
        ),
    )
}

internal fun BrowseScreen_onSearchDown(
    focusedWallIndex: MutableState<Int>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    chipReq: FocusRequester,
    searchReq: FocusRequester,
) {
    // Moving down from search needs only the focused wall index.
    applyWallRoute(navGen, navTarget, chipReq, searchReq, WallRoute.downFromSearch(focusedWallIndex.value))
}

internal fun BrowseScreen_onSearchFieldFocusChanged(zone: MutableState<BrowseZone>, it: FocusState) {
    if (it.hasFocus) {
        zone.value = BrowseZone.Search
    }
}

/**
 * The rail keeps the focused letter and the jump letter in separate states, so focusing a letter
 * does not jump.
 */
internal fun BrowseScreen_onRailFocusLetter(railFocusLetter: MutableState<Char?>, it: Char) {
    railFocusLetter.value = it
}

internal fun BrowseScreen_onRailJump(railJump: MutableState<Char?>, it: Char) {
    // Stores the letter the rail asked to jump to.
    railJump.value = it
}

internal fun BrowseScreen_onRailFocusChanged(zone: MutableState<BrowseZone>, it: FocusState) {
    if (it.hasFocus) {
        // Same rule as the other areas: the rail zone is set only when the rail gains focus.
        zone.value = BrowseZone.Rail
    }
}

internal fun BrowseScreen_onBladeFocusRow(bladeFocusRow: MutableState<Int>, it: Int) {
    // Records the blade row that has focus.
    bladeFocusRow.value = it
}
