package com.calrolia.tv.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref

/** Ждёт по кадру, пока в [state] не появится карточка с [pendingId]. Возвращает её индекс
 *  или null, если все элементы загружены без неё либо зона, фокус или скролл стены сменились. */
private suspend fun findWallTarget(
    quiet: Ref.BooleanRef,
    gridState: LazyGridState,
    scrollTop: Int,
    zone: MutableState<BrowseZone>,
    navTarget: MutableState<WallStep?>,
    focusedWallIndex: MutableState<Int>,
    restoreHold: MutableState<Boolean>,
    state: MutableState<LibraryUiState>,
    pendingId: String,
    total: MutableState<Int>,
): Int? {
    // -1 never equals a list size, so the first pass always scans.
    var scannedCount = -1
    var found: Int? = null
    while (found == null &&
        zone.value == BrowseZone.Wall && navTarget.value == null &&
        // Фокус ещё не на стене (-1) или на её краю (0); в тихом режиме — только пока держится restore.
        (focusedWallIndex.value == -1 || focusedWallIndex.value == 0) &&
        (!quiet.element || restoreHold.value) &&
        gridState.firstVisibleItemIndex == scrollTop
    ) {
        val ready = state.value as? LibraryUiState.Ready
        // Leaving the Ready state ends the wait with null.
        val items = ready?.items ?: break
        // Rescan only when the size changed; a list of the same size is treated as already
        // searched.
        if (items.size != scannedCount) {
            scannedCount = items.size
            val idx = items.indexOfFirst { it.id == pendingId }
            if (idx >= 0) found = idx
            // Сдаёмся, когда загружены все элементы, а карточки среди них нет.
            else if (items.size >= total.value) break
        }
        // Wait one frame before checking again, so paging and scroll can move on without a busy
        // loop.
        if (found == null) withFrameNanos { }
    }
    return found
}
