/*
 * Routes browse-screen input into shared Compose state through small top-level handlers. The two
 * row-activation handlers pass all their arguments, unchanged and in the same order, to larger
 * routines that do the actual work. The other handlers write straight into a MutableState holder.
 * The four zone handlers all share one zoneState and write to it only when their region gains
 * focus, so whichever region gained focus most recently decides the zone. Nothing is reset when
 * focus leaves a region.
 */
package com.calrolia.tv.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.MediaCard
import kotlinx.coroutines.CoroutineScope

// Callbacks of the browse screen that route blade, keyboard, play-row and zone focus events
// into the browse state.

// A blade row was activated: hand the row over together with the state it acts on.
internal fun onBladeRowActivated(
  sortMusicRow: Int,
  sortPhotosRow: Int,
  sortExtraRow: Int,
  sortExtra: SortLadder.Extra?,
  filterGenreRow: Int,
  filterRatingBase: Int,
  filter: BrowseFilter,
  bladePanelState: MutableState<BladePanel>,
  sort: BrowseSort,
  onSortChange: (BrowseSort) -> Unit,
  zoneState: MutableState<BrowseZone>,
  firstPosterRequester: FocusRequester,
  backCardRequester: FocusRequester,
  navTransitionState: MutableState<Boolean>,
  focusedWallIndexState: MutableState<Int>,
  music: BrowseMusic,
  bladeRequesters: List<FocusRequester>,
  bladeFocusRowState: MutableState<Int>,
  transportActsState: MutableState<List<MusicTransport.Act>?>,
  bladeRaiseState: MutableState<MusicTransport.Raise?>,
  navGenState: MutableState<Int>,
  navTargetState: MutableState<WallStep?>,
  sidebarRequesters: List<FocusRequester>,
  selectedIndex: Int,
  anchorScope: CoroutineScope,
  onSetSlideshowOrder: (SlideshowOrder) -> Unit,
  onSetSlideshowSeconds: (Int) -> Unit,
  drill: List<FolderEntry>,
  categoryId: String,
  onStartSlideshow: (List<MediaCard>, String, Boolean, SlideshowOrder) -> Unit,
  loadedItems: List<MediaCard>,
  onFilterChange: (BrowseFilter) -> Unit,
  genreOptionsState: MutableState<List<String>?>,
  row: Int,
) {
  // Arguments are passed by position, so their order must match the callee's parameter list
  // exactly; swapping two of the same type, such as the Int rows or the FocusRequester pairs,
  // would still compile and misroute them.
  BrowseScreen_activateBladeRow(
    sortMusicRow, sortPhotosRow, sortExtraRow, sortExtra, filterGenreRow,
    filterRatingBase, filter, bladePanelState, sort, onSortChange, zoneState, firstPosterRequester,
    backCardRequester, navTransitionState, focusedWallIndexState, music, bladeRequesters,
    bladeFocusRowState, transportActsState, bladeRaiseState, navGenState,
    navTargetState, sidebarRequesters, selectedIndex, anchorScope, onSetSlideshowOrder,
    onSetSlideshowSeconds, drill, categoryId, onStartSlideshow, loadedItems, onFilterChange,
    genreOptionsState, row,
  )
}

internal fun onBladeZoneFocus(zoneState: MutableState<BrowseZone>, focusState: FocusState) {
  // hasFocus is true when the blade itself or any of its children holds focus, so moving between
  // blade rows keeps the zone at Blade.
  if (focusState.hasFocus) {
    zoneState.value = BrowseZone.Blade
  }
}

internal fun onKeyboardFocus(keyboardState: MutableState<BrowseKeyboardState>, index: Int) {
  // Reads the current keyboard state and stores whatever withFocus returns for this index;
  // observers of keyboardState only see the change through this assignment.
  keyboardState.value = keyboardState.value.withFocus(index)
}

internal fun onKeyboardPress(keyboardState: MutableState<BrowseKeyboardState>, index: Int) {
  // Same pattern as the focus handler, but the new state comes from press(index).
  keyboardState.value = keyboardState.value.press(index)
}

internal fun onKeyboardZoneFocus(zoneState: MutableState<BrowseZone>, focusState: FocusState) {
  if (focusState.hasFocus) {
    zoneState.value = BrowseZone.Keyboard
  }
}

// Mirrors the play-list's live highlight.
internal fun onPlayFocusRow(playFocusRowState: MutableState<Int>, row: Int) {
  // The row is stored as given, with no range check against the list.
  playFocusRowState.value = row
}

internal fun onPlayRowActivated(
  playActs: List<PlayAct>,
  music: BrowseMusic,
  playCard: MediaCard?,
  loadedItems: List<MediaCard>,
  playIncludeSubfoldersState: MutableState<Boolean>,
  focusedWallIndexState: MutableState<Int>,
  navGenState: MutableState<Int>,
  navTargetState: MutableState<WallStep?>,
  row: Int,
) {
  // Forwarded in declaration order to activatePlayRow.
  activatePlayRow(
    playActs, music, playCard, loadedItems, playIncludeSubfoldersState,
    focusedWallIndexState, navGenState, navTargetState, row,
  )
}

internal fun onPlayZoneFocus(zoneState: MutableState<BrowseZone>, focusState: FocusState) {
  // Focus loss is ignored, so the zone stays Play until another region takes focus.
  if (focusState.hasFocus) {
    zoneState.value = BrowseZone.Play
  }
}

internal fun onChipZoneFocus(zoneState: MutableState<BrowseZone>, focusState: FocusState) {
  if (focusState.hasFocus) {
    zoneState.value = BrowseZone.Chip
  }
}
