package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.designsystem.minimalBringIntoView
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail

private val White = Color(0xFFFFFFFF)
private val Ink = Color(0xFF0A0B0D)
private val Dim2 = Color(0x99C5C5C5)

@Composable
internal fun FolderView(
    detail: MediaDetail,
    children: List<MediaCard>,
    onOpenChild: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
) {
    // The Box is drawn before the Column, so the translucent scrim sits behind the text and grid.
    Box(
        Modifier.fillMaxSize().background(Ink.copy(alpha = 0.82f))
    )
    Column(
        Modifier.fillMaxSize().padding(
            start = (80 * s).dp, end = (80 * s).dp,
            top = (96 * s).dp, bottom = (40 * s).dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            detail.displayLabel.uppercase(), color = White,
            fontSize = (40 * s).sp, fontFamily = font,
            lineHeight = bodyLineHeightSp(40 * s).sp
        )
        Spacer(Modifier.height((6 * s).dp))
        Text(
            "${children.size} ITEMS", color = Dim2, fontSize = (24 * s).sp,
            fontFamily = font, lineHeight = bodyLineHeightSp(24 * s).sp
        )
        Spacer(Modifier.height((24 * s).dp))
        // An empty folder shows only the status text, and no grid, requesters or effects are
        // created.
        if (children.isEmpty()) {
            StatusText("Empty", font, s)
        } else {
            val gridState = rememberLazyGridState()
            val detailKey = detail.id
            // These three states are keyed on detail.id, so opening another detail restarts at
            // index 0 with no pending target.
            val focusedIndex = remember(detailKey) { mutableStateOf(0) }
            val navTarget = remember(detailKey) { mutableStateOf<GridTarget?>(null) }
            val navGen = remember(detailKey) { mutableStateOf(0) }
            // The requesters are not keyed and survive a change of detail; both are passed into
            // the grid content.
            val navFocusReq = remember { FocusRequester() }
            val entryReq = remember { FocusRequester() }

            // Wait one frame so the grid has laid out, then focus the entry tile;
            // runCatching ignores a failed request when the tile is not attached.
            LaunchedEffect(detailKey) {
                withFrameNanos { }
                runCatching { entryReq.requestFocus() }
            }

            // When a navigation target is set, scroll it into view first, then move focus to it.
            LaunchedEffect(navTarget.value) {
                val t = navTarget.value ?: return@LaunchedEffect
                val slot = t.index
                val info = gridState.layoutInfo
                val viewH = info.viewportEndOffset - info.viewportStartOffset
                val itemInfo = info.visibleItemsInfo.firstOrNull { it.index == slot }
                // This falls back to the first visible item's height, so rows are treated as equal
                // height; with nothing visible it is 0 and the offset becomes -viewH.
                val itemH = itemInfo?.size?.height ?: info.visibleItemsInfo.firstOrNull()?.size?.height ?: 0
                // Negative offset that puts the row's bottom edge at the viewport's bottom edge.
                val bottomAlignOffset = -(viewH - itemH)
                if (itemInfo == null) {
                    // Off-screen: a target above the first visible item is aligned to the top,
                    // otherwise it is aligned to the bottom.
                    val firstVisible = info.visibleItemsInfo.firstOrNull()?.index ?: 0
                    // When nothing is visible firstVisible is 0, so any non-negative slot takes
                    // the bottom-aligned branch.
                    if (slot < firstVisible) runCatching { gridState.scrollToItem(slot) }
                    else runCatching { gridState.scrollToItem(slot, scrollOffset = bottomAlignOffset) }
                } else if (itemInfo.offset.y < info.viewportStartOffset) {
                    // Clipped at the top: scroll the row to the top.
                    runCatching { gridState.scrollToItem(slot) }
                } else if (itemInfo.offset.y + itemInfo.size.height > info.viewportEndOffset) {
                    // Clipped at the bottom: align the row to the bottom edge.
                    runCatching { gridState.scrollToItem(slot, scrollOffset = bottomAlignOffset) }
                }
                // Try to focus the tile once per frame, up to 5 frames, until a request succeeds.
                var focused = false
                // If all five attempts fail, focus stays where it was, and the target is still
                // cleared below.
                repeat(5) {
                    if (!focused) {
                        withFrameNanos { }
                        focused = runCatching { navFocusReq.requestFocus() }.isSuccess
                    }
                }
                // Resetting to null lets a later request for an equal target change the effect key
                // and run again.
                navTarget.value = null
            }

            CompositionLocalProvider(LocalBringIntoViewSpec provides minimalBringIntoView) {
            folderGrid(children, focusedIndex, navGen, navTarget, gridState, onOpenChild, font, s, navFocusReq, entryReq)
            }
        }
    }
}
