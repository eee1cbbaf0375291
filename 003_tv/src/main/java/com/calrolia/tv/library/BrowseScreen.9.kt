/*
 * Lays out every visible part of the browse screen inside a BoxWithConstraints and passes user
 * actions to handlers that write back into the shared MutableState holders it receives. One scale
 * factor taken from the available width sizes and places everything, and later children draw over
 * earlier ones, so panels such as the blades and keyboard cover the sidebar and wall. Each overlay
 * is composed only while its eligibility and open flags allow, so its focus requesters are
 * attached only then. Focus events from each region report to zoneState, and zone in turn decides
 * which of the flags row and now-playing chip are drawn.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.MenuColumn
import com.calrolia.tv.designsystem.pinnedMenuTailCount
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.photos.PhotoBlade
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.ui.placeholder.PlaceholderContext
import kotlinx.coroutines.CoroutineScope

// Content of the browse screen's BoxWithConstraints: sidebar, header, wall, search field or
// search box, letter rail, blades, keyboard panel, flags row, now-playing chip and clock.
// Every measure is given against a 1920-wide reference and scaled by s.
@Composable
internal fun BoxWithConstraintsScope.BrowseScreenContent(
    drill: List<FolderEntry>,
    isResume: Boolean,
    libraries: List<Library>,
    selectedIndex: Int,
    filter: BrowseFilter,
    sort: BrowseSort,
    calroliaFont: FontFamily,
    searchBoxShell: Boolean,
    bladeEligible: Boolean,
    bladeOpenPanelState: MutableState<BladePanel>,
    bladeOpenRequestState: MutableState<Int>,
    filtersOffered: Boolean,
    sidebarReqs: List<FocusRequester>,
    fieldEligible: Boolean,
    currentKey: String,
    onFilterChange: (BrowseFilter) -> Unit,
    searchReq: FocusRequester,
    keyboardEligible: Boolean,
    keyboardOpenRequestState: MutableState<Int>,
    navTargetState: MutableState<WallStep?>,
    columns: Int,
    totalState: MutableState<Int>,
    transportReachable: Boolean,
    railEligible: Boolean,
    railReqs: Map<Char, FocusRequester>,
    railFocusLetterState: MutableState<Char?>,
    railJumpState: MutableState<Char?>,
    bladeTitle: String,
    bladeRows: List<BladeRow>,
    bladeReqs: List<FocusRequester>,
    bladeFocusRowState: MutableState<Int>,
    bladePanelState: MutableState<BladePanel>,
    onSortChange: (BrowseSort) -> Unit,
    sortMusicRow: Int,
    transportActsState: MutableState<List<MusicTransport.Act>?>,
    music: BrowseMusic?,
    sortPhotosRow: Int,
    sortExtraRow: Int,
    sortExtra: SortLadder.Extra?,
    bladeRaiseState: MutableState<MusicTransport.Raise?>,
    anchorScope: CoroutineScope,
    onSetSlideshowOrder: (SlideshowOrder) -> Unit,
    onSetSlideshowSeconds: (Int) -> Unit,
    categoryId: String,
    onStartSlideshow: (List<MediaCard>, String, Boolean, SlideshowOrder) -> Unit,
    loadedItems: List<MediaCard>,
    genreOptionsState: MutableState<List<String>?>,
    bladeSubtitle: String?,
    keyboardReqs: List<FocusRequester>,
    keyboardState: MutableState<BrowseKeyboardState>,
    playRows: List<BladeRow>,
    playReqs: List<FocusRequester>,
    playFocusRowState: MutableState<Int>,
    playActs: List<PlayAct>,
    playCard: MediaCard?,
    playIncludeSubfoldersState: MutableState<Boolean>,
    railOpenRequestState: MutableState<Int>,
    trackList: Boolean,
    focusedCard: MediaCard?,
    chipReq: FocusRequester,
    libraryState: MutableState<LibraryUiState>,
    zoneState: MutableState<BrowseZone>,
    onPreviewCategory: (String) -> Unit,
    navTransitionState: MutableState<Boolean>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    wallLayout: WallLayout,
    gridState: LazyGridState,
    playingId: String?,
    onDrillInto: (FolderEntry) -> Unit,
    onOpenLeaf: (String) -> Unit,
    focusIndex: Int,
    onOpenPhotos: ((List<MediaCard>, String) -> Unit)?,
    onDrillPop: () -> Unit,
    navFocusReq: FocusRequester,
    restoreAnchorReq: FocusRequester,
    restoreFocusIdState: MutableState<String>,
    focusedWallIndexState: MutableState<Int>,
    restoreHoldState: MutableState<Boolean>,
    searchSeedState: MutableState<String?>,
    keyboardOpenState: MutableState<Boolean>,
    navGenState: MutableState<Int>,
    railOpenState: MutableState<Boolean>,
    railLettersState: MutableState<Map<Char, Int>?>,
    bladeOpenState: MutableState<Boolean>,
    filterGenreRow: Int,
    filterRatingBase: Int,
    playOpenState: MutableState<Boolean>,
    flagsCache: SnapshotStateMap<String, MediaFlags>,
) {
    // Delegated reads make this composable recompose when any of these holders change; the var
    // ones are written by the callbacks below, which update the same state objects the caller
    // owns.
    val uiState by libraryState
    val total by totalState
    var bladeOpenPanel by bladeOpenPanelState
    var bladeOpenRequest by bladeOpenRequestState
    var keyboardOpenRequest by keyboardOpenRequestState
    val navTarget by navTargetState
    val zone by zoneState
    var focusedWallIndex by focusedWallIndexState
    var restoreHold by restoreHoldState
    var searchSeed by searchSeedState
    val keyboardOpen by keyboardOpenState
    val keyboard by keyboardState
    val railOpen by railOpenState
    val railLetters by railLettersState
    val bladeOpen by bladeOpenState
    val playOpen by playOpenState

    // Every hard-coded figure below is multiplied by this factor. When maxWidth equals
    // BrowseChrome.DESIGN_WIDTH, s is 1 and figures are used as dp directly; at half that width, s
    // is 0.5, so the header's 80f offset becomes 40dp.
    val s = maxWidth.value / BrowseChrome.DESIGN_WIDTH

    // Emitted first so it paints beneath the sidebar menu; the blade later uses the same width and
    // covers exactly this plate.
    Box(
        Modifier
            .width((BrowseChrome.SIDEBAR_PLATE * s).dp)
            .fillMaxHeight()
            .background(SidebarPlate)
    )

    // A drilled folder's own title wins over the resume view and the library name. If
    // selectedIndex is outside libraries, for example 5 with three libraries, getOrNull gives null
    // and the title is empty.
    val title = if (drill.isNotEmpty()) {
        drill.last().title
    } else if (isResume) {
        "Continue Watching"
    } else {
        libraries.getOrNull(selectedIndex)?.name ?: ""
    }
    // The count is shown only once loading has finished; Loading and Error pass null, so no stale
    // total appears beside the title.
    val count = if (uiState is LibraryUiState.Ready) total else null
    // Continue Watching is always labelled DATE. Drilled folders get no sort label (a folder of photos
    // gets its slideshow's, opening the blade), and an active search shows RELEVANCE whatever the chosen sort.
    val sortLabel = if (isResume) {
        "DATE"
    } else if (drill.isNotEmpty()) {
        // A folder of photos opens the blade with its slideshow; a music folder's header opens its Play blade.
        if (bladeEligible) PhotoBlade.TITLE else if (playRows.isNotEmpty()) "PLAY" else null
    } else if (filter.isSearching) {
        "RELEVANCE"
    } else {
        sort.headerLabel
    }
    // The header gets up to two optional click actions: the sort label's (the photo blade's Sort
    // panel, the music Play blade, or none) and the filter label's. The filter label needs
    // bladeEligible, and its action also needs filtersOffered. showing is the number of cards
    // loaded so far, which can differ from total.
    Header(
        title,
        count,
        sortLabel,
        calroliaFont,
        s,
        BrowseChrome.headerMaxWidth(searchBoxShell),
        Modifier.offset((80f * s).dp, (80f * s).dp),
        if (bladeEligible) {
            {
                // Incrementing rather than setting a flag gives every request a new value, so a
                // second request for the same panel is still observed as a change.
                bladeOpenPanel = BladePanel.Sort
                bladeOpenRequest++
            }
        } else if (drill.isNotEmpty() && playRows.isNotEmpty()) {
            { playOpenState.value = true }
        } else {
            null
        },
        if (bladeEligible) filter.headerLabel else null,
        if (bladeEligible && filtersOffered) {
            {
                bladeOpenPanel = BladePanel.Filter
                bladeOpenRequest++
            }
        } else {
            null
        },
        showing = loadedItems.size,
    )

    // The pinned tail count is derived from the libraries' collection types in list order.
    // FocusRequester.Cancel is passed as the column's up exit.
    MenuColumn(
        libraries.size,
        pinnedMenuTailCount(libraries.map { it.collectionType }),
        (70f * s).dp,
        sidebarReqs,
        Modifier
            .offset(x = (14f * s).dp)
            .width((344f * s).dp)
            .onFocusEvent { BrowseScreen_onSidebarFocusChanged(zoneState, it) },
        s,
        maxHeight,
        arrowGap = (6f * s).dp,
        upExit = FocusRequester.Cancel,
    ) { index, itemModifier ->
        BrowseScreen_SidebarItem(
            libraries,
            selectedIndex,
            calroliaFont,
            s,
            onPreviewCategory,
            navTransitionState,
            zoneState,
            firstPosterReq,
            backCardReq,
            index,
            itemModifier,
        )
    }

    // The wall region is one focus group, so directional moves inside it stay among its cards.
    // Only a Left exit is redirected; other directions keep the default search.
    Box(
        Modifier
            .offset((396f * s).dp, (206f * s).dp)
            .width((1480f * s).dp)
            .height((728f * s).dp)
            .onFocusEvent { BrowseScreen_onWallFocusChanged(zoneState, it) }
            // Left from the wall's left edge lands on the open library's row, not the row level with it.
            .focusProperties { onExit = { if (requestedFocusDirection == FocusDirection.Left) goToSidebar(zoneState, navTransitionState, sidebarReqs, selectedIndex) } }
            .focusGroup()
    ) {
        // Uses the library whose id matches categoryId for the empty-wall placeholder; with no
        // match, a PlaceholderContext with a null type is used.
        val placeholder = libraries.firstOrNull { it.id == categoryId }
            ?.let { PlaceholderContext(it.collectionType, it.name) }
        // For track lists, the row of the playing item is highlighted; grid walls pass -1. Row
        // opens go to openMusicRow and card opens go to BrowseScreen_onCardOpen, both receiving
        // the same scope, grid state and back-card requester for focus restoration.
        Wall(
            loadedItems,
            wallLayout,
            placeholder ?: PlaceholderContext(null),
            gridState,
            columns,
            trackList,
            if (trackList) MusicList.playingRow(loadedItems, playingId) else -1,
            { index ->
                openMusicRow(
                    loadedItems, playingId, music, onOpenLeaf, onDrillInto, anchorScope,
                    navTransitionState, backCardReq, gridState, index,
                )
            },
            focusIndex,
            { card ->
                BrowseScreen_onCardOpen(
                    onOpenPhotos, loadedItems, onOpenLeaf, onDrillInto, anchorScope,
                    navTransitionState, backCardReq, gridState, card,
                )
            },
            {
                // The back action receives drill and restoreFocusIdState along with the sidebar
                // requesters, so popping a level and leaving for the sidebar share one handler.
                wallBack(
                    drill, restoreFocusIdState, onDrillPop, anchorScope, navTransitionState,
                    backCardReq, gridState, zoneState, sidebarReqs, selectedIndex,
                )
            },
            { index -> BrowseScreen_onWallFocusIndex(focusedWallIndexState, restoreHoldState, index) },
            {
                // Resets the remembered wall index to -1 and drops the restore hold, which removes
                // the anchor box below and lets the flags row show again.
                focusedWallIndex = -1
                restoreHold = false
            },
            firstPosterReq,
            backCardReq,
            navTarget?.index,
            navFocusReq,
            calroliaFont,
            s,
        )
        // Status text draws over the wall inside the same box. Ready adds a line only when the wall is empty.
        when (val st = uiState) {
            is LibraryUiState.Loading -> StatusText("Loading...", calroliaFont, s)
            is LibraryUiState.Error -> StatusText(st.message, calroliaFont, s)
            is LibraryUiState.Ready -> if (st.items.isEmpty()) StatusText(emptyWallLine(filter), calroliaFont, s)
        }
        // Off-screen anchor that holds focus while the wall restores its position.
        if (restoreHold) {
            // Exists only while restoreHold is true, so restoreAnchorReq can take focus only
            // during a restore; once the hold clears, the box leaves composition.
            Box(
                Modifier
                    .size(1.dp)
                    .focusRequester(restoreAnchorReq)
                    .focusable()
            )
        }
    }

    // The inline search field and the on-screen search box share one placement, one width and
    // searchReq; each is gated by its own eligibility flag.
    if (fieldEligible) {
        // Changing currentKey discards the field's remembered state and builds it fresh, so text
        // typed under one key does not carry into another.
        key(currentKey) {
            // searchSeed hands an initial term to the field; the last callback clears it to null,
            // so the seed is applied once and not again on a later recomposition.
            BrowseSearchField(
                filter.search,
                { text -> BrowseScreen_onSearchTerm(filter, onFilterChange, focusedWallIndexState, text) },
                { enterWall(zoneState, firstPosterReq, backCardReq) },
                searchReq,
                calroliaFont,
                s,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = (BrowseChrome.SEARCH_TOP * s).dp, end = (BrowseChrome.SEARCH_END * s).dp)
                    .width((BrowseChrome.SEARCH_WIDTH * s).dp)
                    .onFocusEvent { BrowseScreen_onSearchFieldFocusChanged(zoneState, it) },
                searchSeed,
                { searchSeed = null },
            )
        }
    }

    // While the keyboard is open, the box shows the term being typed in keyboardState; otherwise
    // it shows the applied search. Its clear action applies an empty search through applySearch,
    // and its open action bumps keyboardOpenRequest.
    if (keyboardEligible) {
        BrowseSearchBox(
            if (keyboardOpen) keyboard.term else filter.search,
            keyboardOpen,
            { keyboardOpenRequest++ },
            { applySearch(filter, onFilterChange, focusedWallIndexState, "") },
            { enterWall(zoneState, firstPosterReq, backCardReq) },
            {
                // Moving up from the search box depends on whether the transport is reachable, the
                // column count and the loaded total, all passed here. Moving down needs only the
                // focused index and navigation state.
                BrowseScreen_onSearchUp(
                    transportReachable, focusedWallIndexState, columns, libraryState, totalState,
                    navGenState, navTargetState, chipReq, searchReq,
                )
            },
            { BrowseScreen_onSearchDown(focusedWallIndexState, navGenState, navTargetState, chipReq, searchReq) },
            searchReq,
            calroliaFont,
            s,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = (BrowseChrome.SEARCH_TOP * s).dp, end = (BrowseChrome.SEARCH_END * s).dp)
                .width((BrowseChrome.SEARCH_WIDTH * s).dp)
                .onFocusEvent { BrowseScreen_onSearchFocusChanged(zoneState, it) },
        )
    }

    // The rail lists the keys of railLetters, or no letters while the map is null. The highlighted
    // letter is derived from the currently focused wall index, so it follows the wall as focus
    // moves.
    if (railEligible && railOpen) {
        AlphaRail(
            railLetters?.keys ?: emptySet(),
            letterAt(railLettersState, focusedWallIndex),
            railReqs,
            { letter -> BrowseScreen_onRailFocusLetter(railFocusLetterState, letter) },
            { letter -> BrowseScreen_onRailJump(railJumpState, letter) },
            calroliaFont,
            s,
            Modifier
                .align(Alignment.TopEnd)
                .width((BrowseChrome.RAIL_BAND * s).dp)
                .fillMaxHeight()
                .onFocusEvent { BrowseScreen_onRailFocusChanged(zoneState, it) },
        )
    }

    // This blade sits on the left at the sidebar plate's width and draws over the menu. Activating
    // a row hands all sort, filter, slideshow and navigation inputs to one handler, with the row
    // index last.
    if (bladeOpen) {
        BrowseBlade(
            bladeTitle,
            bladeRows,
            bladeReqs,
            maxHeight,
            { row -> BrowseScreen_onBladeFocusRow(bladeFocusRowState, row) },
            { row ->
                BrowseScreen_activateBladeRow(
                    sortMusicRow, sortPhotosRow, sortExtraRow, sortExtra, filterGenreRow,
                    filterRatingBase, filter, bladePanelState, sort, onSortChange, zoneState,
                    firstPosterReq, backCardReq, navTransitionState, focusedWallIndexState, music,
                    bladeReqs, bladeFocusRowState, transportActsState, bladeRaiseState, navGenState,
                    navTargetState, sidebarReqs, selectedIndex, anchorScope, onSetSlideshowOrder,
                    onSetSlideshowSeconds, drill, categoryId, onStartSlideshow, loadedItems,
                    onFilterChange, genreOptionsState, row,
                )
            },
            calroliaFont,
            s,
            bladeSubtitle,
            Modifier
                .align(Alignment.TopStart)
                .width((BrowseChrome.SIDEBAR_PLATE * s).dp)
                .fillMaxHeight()
                .onFocusEvent { onBladeZoneFocus(zoneState, it) },
        )
    }

    if (keyboardOpen) {
        // The plate is 500 units wide and the panel on top is 420 units with an 80-unit end inset.
        // 420 + 80 = 500, so the panel's left edge lines up with the plate's.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = (BrowseChrome.KEYBOARD_TOP * s).dp, bottom = (BrowseChrome.KEYBOARD_BOTTOM * s).dp)
                .width((500f * s).dp)
                .fillMaxHeight()
                .background(KeyboardPlate)
        )
        // Focus and key presses both go to handlers that take keyboardState and the key index; the
        // typed term shown in the search box comes from this same state.
        BrowseKeyboardPanel(
            keyboard,
            keyboardReqs,
            { index -> onKeyboardFocus(keyboardState, index) },
            { index -> onKeyboardPress(keyboardState, index) },
            calroliaFont,
            s,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = (BrowseChrome.KEYBOARD_TOP * s).dp, end = (80f * s).dp, bottom = (BrowseChrome.KEYBOARD_BOTTOM * s).dp)
                .width((420f * s).dp)
                .fillMaxHeight()
                .onFocusEvent { onKeyboardZoneFocus(zoneState, it) },
        )
    }

    // The Play blade opens on the right and is drawn only while it has rows, so an open flag with
    // an empty list shows nothing.
    if (playOpen && playRows.isNotEmpty()) {
        BrowseBlade(
            "PLAY",
            playRows,
            playReqs,
            maxHeight,
            { row -> onPlayFocusRow(playFocusRowState, row) },
            { row ->
                activatePlayRow(
                    playActs, music, playCard, loadedItems, playIncludeSubfoldersState,
                    focusedWallIndexState, navGenState, navTargetState, row,
                )
                // Every act but the subfolder toggle closes the blade, as a mouse click leaves focus where it was.
                if (playActs.getOrNull(row) != PlayAct.IncludeSubfolders) playOpenState.value = false
            },
            calroliaFont,
            s,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .width((BrowseChrome.PLAY_PANEL_WIDTH * s).dp)
                .fillMaxHeight()
                .onFocusEvent { onPlayZoneFocus(zoneState, it) },
        )
    }

    // Tap strip along the right edge that opens the closed letter rail.
    if (railEligible && !railOpen) {
        // Keyed on Unit, so the pointer handler built on first composition keeps running across
        // recompositions instead of restarting. The strip is removed as soon as the rail opens.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .width((BrowseChrome.RAIL_HOTSPOT * s).dp)
                .fillMaxHeight()
                .pointerInput(Unit, railOpenTapHandler(railOpenRequestState))
        )
    }

    // Flags appear only while the wall has focus, no position restore is holding focus, and the
    // wall is a grid rather than a track list.
    if (zone == BrowseZone.Wall && !restoreHold && !trackList) {
        // Nothing is drawn when there is no focused card, when it has no id, or when flagsCache
        // has no entry for that id yet.
        focusedCard?.id?.let { flagsCache[it] }?.let { flags ->
            MediaFlagsRow(
                flags,
                calroliaFont,
                s,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = (80f * s).dp, bottom = (36f * s).dp),
            )
        }
    }

    // The chip shows while a track is current. It also stays composed while the chip zone holds
    // focus, so it remains in place with no current track.
    val chipTrack = music?.state?.current
    if (music != null && (chipTrack != null || zone == BrowseZone.Chip)) {
        NowPlayingChipHost(
            music,
            chipTrack,
            zone == BrowseZone.Chip,
            chipReq,
            s,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = (BrowseChrome.CHIP_TOP * s).dp, end = (BrowseChrome.chipEndInset(searchBoxShell) * s).dp)
                .onFocusEvent { onChipZoneFocus(zoneState, it) },
        )
    }

    // Always drawn, mirroring the flags row's padding (80 and 36 units) in the opposite bottom
    // corner.
    WallClock(
        calroliaFont,
        s,
        Modifier
            .align(Alignment.BottomEnd)
            .padding(end = (80f * s).dp, bottom = (36f * s).dp),
    )
}
