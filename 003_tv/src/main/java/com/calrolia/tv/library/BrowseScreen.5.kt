/*
 * Helpers for the library browse screen that read and write its shared MutableState holders and
 * move focus between the sidebar, filter chips and the poster wall. Each focus request runs inside
 * runCatching, so a throwing requestFocus counts as a failed attempt rather than a crash. When
 * focus cannot land at once, the grid scrolls to item 0 and the request is retried on later frames
 * inside the caller's coroutine scope. The navTransition flag is raised before such deferred
 * moves; goToSidebar and the revealRestore retry loop lower it, while anchorBackCardThen leaves it
 * raised.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Any state other than Ready gives empty item and section lists, so the layout is built from
 * nothing rather than failing.
 */
internal fun freshLayout(columns: Int, stateDelegate: MutableState<LibraryUiState>): WallLayout {
    val ready = readBrowseState(stateDelegate) as? LibraryUiState.Ready
    return WallLayout.of(columns, ready?.items.orEmpty(), ready?.sections.orEmpty())
}

internal fun readZone(zoneDelegate: MutableState<BrowseZone>): BrowseZone = zoneDelegate.value

internal fun writeZone(zoneDelegate: MutableState<BrowseZone>, zone: BrowseZone) {
    zoneDelegate.value = zone
}

internal fun readFocusedWallIndex(focusedWallIndexDelegate: MutableState<Int>): Int = focusedWallIndexDelegate.value

internal fun writeFocusedWallIndex(focusedWallIndexDelegate: MutableState<Int>, i: Int) {
    focusedWallIndexDelegate.value = i
}

internal fun readRestoreFocusId(restoreFocusIdDelegate: MutableState<String>): String = restoreFocusIdDelegate.value

internal fun writeRestoreFocusId(restoreFocusIdDelegate: MutableState<String>, s: String) {
    restoreFocusIdDelegate.value = s
}

internal fun readRestoreHold(restoreHoldDelegate: MutableState<Boolean>): Boolean = restoreHoldDelegate.value

internal fun writeRestoreHold(restoreHoldDelegate: MutableState<Boolean>, z: Boolean) {
    restoreHoldDelegate.value = z
}

internal fun readNavTransition(navTransitionDelegate: MutableState<Boolean>): Boolean = navTransitionDelegate.value

internal fun writeNavTransition(navTransitionDelegate: MutableState<Boolean>, z: Boolean) {
    navTransitionDelegate.value = z
}

internal fun anchorBackCardThen(
    anchorScope: CoroutineScope,
    navTransitionDelegate: MutableState<Boolean>,
    backCardReq: FocusRequester,
    gridState: LazyGridState,
    action: () -> Unit,
) {
    // Raised before either path, so the flag is set whether the action runs now or a frame later;
    // this function never clears it.
    writeNavTransition(navTransitionDelegate, true)
    // If the back card takes focus at once, the action runs synchronously and no coroutine is
    // launched.
    if (runCatching { backCardReq.requestFocus() }.isSuccess) {
        action()
        return
    }
    // The back card is not attached yet: scroll to the top, wait a frame and try again.
    anchorScope.launch {
        // A failed scroll is ignored, and the action below still runs even if this second focus
        // attempt fails.
        runCatching { gridState.scrollToItem(0) }
        withFrameNanos { }
        runCatching { backCardReq.requestFocus() }
        action()
    }
}

/**
 * Prefers the first poster and falls back to the back card; the result is false only when both
 * requests fail.
 */
internal fun focusWall(firstPosterReq: FocusRequester, backCardReq: FocusRequester): Boolean =
    if (runCatching { firstPosterReq.requestFocus() }.isSuccess) {
        true
    } else {
        runCatching { backCardReq.requestFocus() }.isSuccess
    }

internal fun enterWall(
    zoneDelegate: MutableState<BrowseZone>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
) {
    writeZone(zoneDelegate, BrowseZone.Wall)
    // The zone switches to Wall even when focusWall returns false.
    focusWall(firstPosterReq, backCardReq)
}

internal fun focusChip(chipReq: FocusRequester): Boolean = runCatching { chipReq.requestFocus() }.isSuccess

internal fun revealRestore(
    anchorScope: CoroutineScope,
    restoreHoldDelegate: MutableState<Boolean>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    navTransitionDelegate: MutableState<Boolean>,
    gridState: LazyGridState,
) {
    // Does nothing unless a restore hold is pending; both branches below clear the hold, so each
    // hold is revealed at most once.
    if (!readRestoreHold(restoreHoldDelegate)) return
    if (!focusWall(firstPosterReq, backCardReq)) {
        writeNavTransition(navTransitionDelegate, true)
        writeRestoreHold(restoreHoldDelegate, false)
        anchorScope.launch {
            runCatching { gridState.scrollToItem(0) }
            // Retry on the next frames until the wall can take focus.
            var landed = false
            // At most five frames are waited. If focus lands on the second try, the third
            // iteration breaks, so two frames pass; after five misses the flag is still cleared.
            for (attempt in 1..5) {
                if (landed) break
                withFrameNanos { }
                landed = focusWall(firstPosterReq, backCardReq)
            }
            writeNavTransition(navTransitionDelegate, false)
        }
    } else {
        writeRestoreHold(restoreHoldDelegate, false)
    }
}

internal fun goToSidebar(
    zoneDelegate: MutableState<BrowseZone>,
    navTransitionDelegate: MutableState<Boolean>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int,
) {
    writeZone(zoneDelegate, BrowseZone.Sidebar)
    writeNavTransition(navTransitionDelegate, false)
    runCatching {
        // Clamps the index, so 7 with three requesters picks index 2. An empty list has lastIndex
        // -1, which makes coerceIn throw, and runCatching swallows that.
        sidebarReqs[selectedIndex.coerceIn(0, sidebarReqs.lastIndex)].requestFocus()
    }
}

internal fun wallBack(
    drill: List<FolderEntry>,
    restoreFocusIdDelegate: MutableState<String>,
    onDrillPop: () -> Unit,
    anchorScope: CoroutineScope,
    navTransitionDelegate: MutableState<Boolean>,
    backCardReq: FocusRequester,
    gridState: LazyGridState,
    zoneDelegate: MutableState<BrowseZone>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int,
) {
    // The last drilled folder's id is saved so focus can return to it after the pop. With no drill
    // path, Back goes to the sidebar instead.
    if (drill.isNotEmpty()) {
        writeRestoreFocusId(restoreFocusIdDelegate, drill.last().id)
        anchorBackCardThen(anchorScope, navTransitionDelegate, backCardReq, gridState, onDrillPop)
    } else {
        goToSidebar(zoneDelegate, navTransitionDelegate, sidebarReqs, selectedIndex)
    }
}

internal fun readNavTarget(navTargetDelegate: MutableState<WallStep?>): WallStep? = navTargetDelegate.value

/**
 * Only a non-null step can be written here, though the holder allows null.
 */
internal fun writeNavTarget(navTargetDelegate: MutableState<WallStep?>, step: WallStep) {
    navTargetDelegate.value = step
}

internal fun readNavGen(navGenDelegate: MutableState<Int>): Int = navGenDelegate.value
