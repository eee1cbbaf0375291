/*
 * Handles remote-control actions on the browse screen: committing filter and search changes,
 * leaving the on-screen keyboard, and activating rows in the play, music, transport and photo
 * panels. Every function works on MutableState holders and callbacks passed in by the caller, so
 * the state is owned elsewhere and only read or changed here. Filter changes all go through
 * applyFilter, which resets the focused wall index before reporting the new filter. Play-panel
 * actions that start playback then call leavePlayPanel to send focus back to the wall. Photo
 * settings are written to PhotoPrefs first and then echoed to optional callbacks.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.photos.PhotoBlade
import com.calrolia.tv.photos.PhotoPrefs
import com.calrolia.tv.photos.PhotoSlideshow
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.player.PlayAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apply [next] as the live filter, but only when it differs from [filter]. Clears the
 * focused wall index before handing the new filter to [onFilterChange].
 */
internal fun applyFilter(
    filter: BrowseFilter,
    onFilterChange: (BrowseFilter) -> Unit,
    focusedWallIndex: MutableState<Int>,
    next: BrowseFilter
) {
    // Equality uses BrowseFilter's equals, so re-applying the same filter changes nothing: the
    // focus index is not reset and onFilterChange is not called.
    if (next == filter) return
    // The reset comes before the callback, so the index is already -1 when the caller receives the
    // new filter.
    writeFocusedWallIndex(focusedWallIndex, -1)
    onFilterChange(next)
}

/** Fold the search [term] into the filter via [BrowseFilter.withSearch]. */
internal fun applySearch(
    filter: BrowseFilter,
    onFilterChange: (BrowseFilter) -> Unit,
    focusedWallIndex: MutableState<Int>,
    term: String
) {
    // The term is merged into the current filter, so a term that leaves the filter unchanged is
    // dropped by applyFilter's equality check.
    applyFilter(filter, onFilterChange, focusedWallIndex, filter.withSearch(term))
}

/**
 * Leave the on-screen keyboard without losing the typed text: commit the term, then
 * move focus to the search box, the wall, or, failing both, the sidebar.
 */
internal fun leaveKeyboard(
    boxOnAxis: Boolean,
    anchorScope: CoroutineScope,
    keyboard: MutableState<BrowseKeyboardState>,
    filter: BrowseFilter,
    onFilterChange: (BrowseFilter) -> Unit,
    focusedWallIndex: MutableState<Int>,
    searchReq: FocusRequester,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    navTransition: MutableState<Boolean>,
    gridState: LazyGridState,
    zone: MutableState<BrowseZone>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int
) {
    // Commit the typed term; applyFilter skips it when nothing changed.
    applySearch(filter, onFilterChange, focusedWallIndex, getKeyboard(keyboard).term)
    // Stay on the search box when it is on the axis and accepts focus.
    if (boxOnAxis && runCatching { searchReq.requestFocus() }.isSuccess) return
    // focusWall reports whether the first poster or the back card took focus; if either did, no
    // scrolling or retry is needed.
    if (focusWall(firstPosterReq, backCardReq)) return
    // Nothing to focus right now: scroll the wall to the top and retry for a few
    // frames, handing off to the sidebar only if the wall never lands.
    navTransition.value = true
    // navTransition stays true from before this launch until the coroutine ends, covering both the
    // successful landing and the hand-off to the sidebar.
    anchorScope.launch {
        // A failed scroll is swallowed, and the focus retries below still run.
        runCatching { gridState.scrollToItem(0) }
        var landed = false
        // Each pass waits one frame and then retries; once focus lands, the remaining passes do
        // nothing. For example, if focus lands on the third frame, only three frames are waited
        // and the sidebar is never used.
        repeat(5) {
            if (!landed) {
                withFrameNanos { }
                landed = focusWall(firstPosterReq, backCardReq)
            }
        }
        if (!landed) goToSidebar(zone, navTransition, sidebarReqs, selectedIndex)
        navTransition.value = false
    }
}

/**
 * These read and write pairs only wrap MutableState.value for each piece of play-panel state.
 */
internal fun readPlayOpen(playOpen: MutableState<Boolean>): Boolean = playOpen.value

internal fun writePlayOpen(playOpen: MutableState<Boolean>, value: Boolean) {
    playOpen.value = value
}

internal fun readPlayOpenRequest(playOpenRequest: MutableState<Int>): Int = playOpenRequest.value

internal fun writePlayOpenRequest(playOpenRequest: MutableState<Int>, value: Int) {
    playOpenRequest.value = value
}

internal fun readPlayFocusRow(playFocusRow: MutableState<Int>): Int = playFocusRow.value

internal fun writePlayFocusRow(playFocusRow: MutableState<Int>, value: Int) {
    playFocusRow.value = value
}

internal fun readPlayIncludeSubfolders(playIncludeSubfolders: MutableState<Boolean>): Boolean =
    playIncludeSubfolders.value

internal fun writePlayIncludeSubfolders(playIncludeSubfolders: MutableState<Boolean>, value: Boolean) {
    playIncludeSubfolders.value = value
}

/** Step wall focus back to the currently focused wall index. */
internal fun leavePlayPanel(
    focusedWallIndex: MutableState<Int>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
) {
    stepWallFocus(navGen, navTarget, readFocusedWallIndex(focusedWallIndex))
}

internal fun activatePlayRow(
    playActs: List<PlayAct>,
    music: BrowseMusic?,
    playCard: MediaCard?,
    loadedItems: List<MediaCard>,
    playIncludeSubfolders: MutableState<Boolean>,
    focusedWallIndex: MutableState<Int>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    index: Int,
) {
    // An index outside playActs, or a missing music handler, leaves the panel untouched.
    val act = playActs.getOrNull(index) ?: return
    val m = music ?: return
    when (act) {
        PlayAct.NowPlaying -> m.onOpenNowPlaying()
        PlayAct.PlayFolder -> {
            // The folder this panel describes, not the focused track.
            playCard?.let { m.onPlayFolder(it.id, it.itemType.orEmpty(),
                PlayAction(false, playIncludeSubfolders.value)) }
            leavePlayPanel(focusedWallIndex, navGen, navTarget)
        }
        PlayAct.ShuffleFolder -> {
            playCard?.let { m.onPlayFolder(it.id, it.itemType.orEmpty(),
                PlayAction(true, playIncludeSubfolders.value)) }
            leavePlayPanel(focusedWallIndex, navGen, navTarget)
        }
        // Toggle in place; the panel stays open.
        PlayAct.IncludeSubfolders -> playIncludeSubfolders.value = !playIncludeSubfolders.value
        PlayAct.PlayFromHere, PlayAct.ShuffleFromHere -> {
            // Start the queue at the focused track.
            val start = MusicList.queueIndexOf(loadedItems, focusedWallIndex.value)
            if (start >= 0) m.onPlayTracks(MusicList.toAudioTracks(loadedItems), start,
                PlayAction(act == PlayAct.ShuffleFromHere))
            leavePlayPanel(focusedWallIndex, navGen, navTarget)
        }
    }
}

/** Act on a clicked music grid row according to [MusicList.rowAction]. */
internal fun openMusicRow(
    loadedItems: List<MediaCard>,
    playingId: String?,
    music: BrowseMusic?,
    onOpenLeaf: (String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    anchorScope: CoroutineScope,
    navTransition: MutableState<Boolean>,
    backCardReq: FocusRequester,
    gridState: LazyGridState,
    idx: Int,
) {
    // An idx outside loadedItems does nothing.
    val card = loadedItems.getOrNull(idx) ?: return
    when (MusicList.rowAction(loadedItems, idx, playingId)) {
        MusicList.RowAction.Drill ->
            anchorBackCardThen(anchorScope, navTransition, backCardReq, gridState) {
                onDrillInto(FolderEntry(card.id, MusicLabel.of(card), card.itemType))
            }
        MusicList.RowAction.PlayQueue -> {
            // As in the play panel, a negative queue index starts nothing. This path always plays
            // in order.
            val start = MusicList.queueIndexOf(loadedItems, idx)
            if (start >= 0) music?.onPlayTracks(
                MusicList.toAudioTracks(loadedItems), start, PlayAction.InOrder)
        }
        // With no music handler, both playback branches do nothing, while Drill and OpenLeaf still
        // work because they do not use it.
        MusicList.RowAction.TogglePlayPause -> music?.onTogglePlayPause()
        MusicList.RowAction.OpenLeaf -> onOpenLeaf(card.id)
        MusicList.RowAction.Nothing -> Unit
    }
}

internal fun activateTransportRow(
    music: BrowseMusic?,
    transportActs: MutableState<List<MusicTransport.Act>?>,
    bladeRaise: MutableState<MusicTransport.Raise?>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    navTransition: MutableState<Boolean>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int,
    anchorScope: CoroutineScope,
    index: Int,
) {
    // A null transport list or an index outside it returns without effect.
    val act = getTransportActs(transportActs)?.getOrNull(index) ?: return
    val m = music ?: return
    // The last callback lets the transport leave the panel.
    MusicTransport.press(
        act,
        MusicTransport.Actions(
            m.onTogglePlayPause,
            m.onStop,
            m.onNext,
            m.onPrevious,
            m.onOpenNowPlaying,
        ) {
            leaveTransportPanel(
                bladeRaise, navGen, navTarget, navTransition, sidebarReqs, selectedIndex, anchorScope,
            )
        },
    )
}

internal fun activatePhotosRow(
    onSetSlideshowOrder: ((SlideshowOrder) -> Unit)?,
    onSetSlideshowSeconds: ((Int) -> Unit)?,
    drill: List<FolderEntry>,
    categoryId: String,
    onStartSlideshow: ((List<MediaCard>, String, Boolean, SlideshowOrder) -> Unit)?,
    loadedItems: List<MediaCard>,
    index: Int,
) {
    // An index outside PhotoBlade.ACTS yields null, which falls through to the no-op branch.
    when (PhotoBlade.ACTS.getOrNull(index)) {
        // This is only stored and has no callback; it is read later when Start builds the
        // slideshow.
        PhotoBlade.Act.Subfolders -> PhotoPrefs.includeSubfolders = !PhotoPrefs.includeSubfolders
        PhotoBlade.Act.Order -> {
            // A two-way toggle: WallOrder becomes Shuffled, and any other order becomes WallOrder.
            val next = if (PhotoPrefs.slideshowOrder == SlideshowOrder.WallOrder) {
                SlideshowOrder.Shuffled
            } else {
                SlideshowOrder.WallOrder
            }
            // The preference is stored before the optional callback runs, so it changes even when
            // no callback is given.
            PhotoPrefs.slideshowOrder = next
            onSetSlideshowOrder?.invoke(next)
        }
        PhotoBlade.Act.Speed -> {
            // The next interval is computed from the stored seconds, then saved and reported the
            // same way as the order.
            val next = PhotoSlideshow.nextInterval(PhotoPrefs.slideshowSeconds)
            PhotoPrefs.slideshowSeconds = next
            onSetSlideshowSeconds?.invoke(next)
        }
        PhotoBlade.Act.Start ->
            onStartSlideshow?.invoke(
                loadedItems,
                drill.lastOrNull()?.id ?: categoryId,
                PhotoPrefs.includeSubfolders,
                PhotoPrefs.slideshowOrder,
            )
        null -> Unit
    }
}
