package com.calrolia.tv.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import kotlin.math.roundToInt

private val MenuCrimson = Color(0xFFC8102E)
private val MenuSmoke = Color(0xCCC5C5C5)
const val MENU_MAX_VISIBLE_ROWS = 7

private val PINNED_MENU_TYPES = setOf("resume", "settings", "reconnect")

/** Counts the trailing entries whose type is one of the pinned menu types. */
fun pinnedMenuTailCount(collectionTypes: List<String>): Int {
    var n = 0
    for (i in collectionTypes.indices.reversed()) {
        // Counting stops at the first non-pinned type from the end, case-insensitively: ["movies",
        // "Resume", "settings"] gives 2, ["resume", "movies"] gives 0.
        if (collectionTypes[i].lowercase() in PINNED_MENU_TYPES) n++ else break
    }
    return n
}

/** Scrolls only as far as needed to bring an item fully into view, without centring it. */
val MinimalBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    // A negative offset means the item starts above the viewport and one past containerSize means
    // it ends below; either way only the overshoot is scrolled.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = when {
        offset < 0f -> offset
        offset + size > containerSize -> offset + size - containerSize
        else -> 0f
    }
}

/**
 * Menu column with a scrollable band of rows above a pinned tail.
 *
 * - The band renders the first `rowCount - pinnedCount` rows inside a [verticalScroll] and shows at
 *   most [maxVisibleRows] of them. While it overflows, its edges fade out and [MenuScrollChevron]
 *   arrows appear at the top end, offset by [arrowGap].
 * - The tail renders the last [pinnedCount] rows and never scrolls; half a row separates it from
 *   the band when both are present.
 *
 * The whole block is vertically centred in [containerHeight], or in the window height when that
 * is unspecified. Callers pass their [requesters] in list order plus a [row] slot rendered with the
 * given modifier for each index; the modifier sizes the row, wires its focus requester and wraps
 * up/down focus around the list.
 */
@Composable
fun MenuColumn(
    rowCount: Int,
    pinnedCount: Int,
    rowHeight: Dp,
    requesters: List<FocusRequester>,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    containerHeight: Dp = Dp.Unspecified,
    maxVisibleRows: Int = MENU_MAX_VISIBLE_ROWS,
    arrowGap: Dp = 0.dp,
    row: @Composable (index: Int, rowModifier: Modifier) -> Unit,
) {
    // A negative pinnedCount becomes 0 and one above rowCount becomes rowCount, so scrollCount is
    // never negative.
    val fixedTail = pinnedCount.coerceIn(0, rowCount)
    val scrollCount = rowCount - fixedTail
    val screenHeight = LocalDensity.current.run {
        LocalWindowInfo.current.containerSize.height.toDp()
    }
    val container = if (containerHeight.isSpecified) containerHeight else screenHeight

    // The half-row gap is used only when both the band and the tail exist.
    val gap = if (fixedTail > 0 && scrollCount > 0) rowHeight / 2 else 0.dp
    val tailHeight = rowHeight * fixedTail
    // the band gets whatever the gap and the pinned tail leave, but always at least one row
    val bandSpace = (container - gap - tailHeight).coerceAtLeast(rowHeight)
    // With a 540dp container, 60dp rows and two pinned rows, the gap is 30dp, bandSpace is 390dp
    // and 6 rows fit, capped by maxVisibleRows.
    val visibleRows = (bandSpace / rowHeight).toInt().coerceIn(1, maxVisibleRows)
    val visibleBandRows = minOf(visibleRows, scrollCount)
    val scrollBandHeight = rowHeight * visibleBandRows

    // Vertically centre the whole block by blanking only the unused height.
    val blockHeight = scrollBandHeight + gap + tailHeight
    // Continuing that example, the block is 360 + 30 + 120 = 510dp, so the inset is 15dp; an
    // overfull block gets no inset instead of a negative one.
    val startInset = ((container - blockHeight) / 2).coerceAtLeast(0.dp)

    // fade zone at each edge of the scrollable band
    val fadeHeight = 16.dp * scale
    val scrollState = rememberScrollState()
    val canScroll = scrollCount > visibleBandRows
    // focused row index, used to drop the fade and highlight the chevron at the edge the focus sits on
    val focusedIndex = remember { mutableStateOf(-1) }
    val density = LocalDensity.current
    val rowHeightPx = with(density) { rowHeight.toPx() }
    // Scroll pixels are turned into the nearest row index; a zero row height would divide by zero,
    // so it falls back to row 0.
    val firstVisibleIndex = if (rowHeightPx > 0f) (scrollState.value / rowHeightPx).roundToInt() else 0
    val lastVisibleIndex = (firstVisibleIndex + visibleBandRows - 1)
        .coerceAtMost((scrollCount - 1).coerceAtLeast(0))
    val canScrollUp = canScroll && scrollState.canScrollBackward
    val canScrollDown = canScroll && scrollState.canScrollForward
    val focusAtTop = focusedIndex.value == firstVisibleIndex
    val focusAtBottom = focusedIndex.value == lastVisibleIndex

    // A fixed height gives the centring inset a known frame.
    Box(modifier.height(container)) {
        Column(Modifier.fillMaxWidth()) {
            Spacer(Modifier.height(startInset))
            if (scrollCount > 0) {
                CompositionLocalProvider(
                    LocalBringIntoViewSpec provides MinimalBringIntoView,
                ) {
                    Column(
                        Modifier.fillMaxWidth().height(scrollBandHeight)
                            // offscreen compositing so the edge fade's DstIn only masks the band's content
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // Capped at half the band so the top and bottom fades never
                                // overlap on a short band.
                                val fadePx = fadeHeight.toPx().coerceAtMost(size.height / 2f)
                                // The fade is dropped at the edge holding the focused row, so that
                                // row stays fully visible while the chevron there turns crimson.
                                if (canScrollUp && !focusAtTop) drawRect(
                                    Brush.verticalGradient(
                                        0f to Color.Transparent,
                                        1f to Color.Black,
                                        startY = 0f,
                                        endY = fadePx,
                                    ),
                                    size = Size(size.width, fadePx),
                                    blendMode = BlendMode.DstIn,
                                )
                                if (canScrollDown && !focusAtBottom) drawRect(
                                    Brush.verticalGradient(
                                        0f to Color.Black,
                                        1f to Color.Transparent,
                                        startY = size.height - fadePx,
                                        endY = size.height,
                                    ),
                                    topLeft = Offset(0f, size.height - fadePx),
                                    size = Size(size.width, fadePx),
                                    blendMode = BlendMode.DstIn,
                                )
                            }
                            .verticalScroll(scrollState),
                    ) {
                        repeat(scrollCount) { i ->
                            row(i, rowModifier(rowHeight, requesters, focusedIndex, rowCount, i))
                        }
                    }
                }
                Spacer(Modifier.height(gap))
            }
            if (fixedTail > 0) {
                Column(Modifier.fillMaxWidth()) {
                    repeat(fixedTail) { i ->
                        val index = scrollCount + i
                        row(index, rowModifier(rowHeight, requesters, focusedIndex, rowCount, index))
                    }
                }
            }
        }
        if (scrollCount > 0) {
            // chevrons span the band height: the up one at its top, the down one at its bottom
            Column(
                Modifier.align(Alignment.TopEnd)
                    .offset(arrowGap, startInset)
                    .height(scrollBandHeight),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                MenuScrollChevron(up = true, shown = canScrollUp, active = canScrollUp && focusAtTop, scale = scale)
                MenuScrollChevron(up = false, shown = canScrollDown, active = canScrollDown && focusAtBottom, scale = scale)
            }
        }
    }
}

// Scroll hint triangle beside the menu band: crimson while the focused row sits at that edge, smoke
// otherwise; an empty spacer of the same size while hidden.
@Composable
private fun MenuScrollChevron(up: Boolean, shown: Boolean, active: Boolean, scale: Float) {
    val chevronW = 20.dp * scale
    val chevronH = 12.dp * scale
    // The spacer keeps the chevron's size, so SpaceBetween still pins the other chevron to its
    // edge.
    if (!shown) {
        Spacer(Modifier.size(chevronW, chevronH))
        return
    }
    Canvas(Modifier.size(chevronW, chevronH)) {
        val path = Path().apply {
            if (up) {
                moveTo(size.width / 2f, 0f)
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
            } else {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width / 2f, size.height)
            }
            close()
        }
        drawPath(path, color = if (active) MenuCrimson else MenuSmoke)
    }
}

private fun rowModifier(
    rowHeight: Dp,
    requesters: List<FocusRequester>,
    focusedIndex: MutableState<Int>,
    rowCount: Int,
    i: Int,
): Modifier = Modifier
    .fillMaxWidth()
    .height(rowHeight)
    .focusRequester(requesters[i])
    .onFocusChanged { if (it.isFocused) focusedIndex.value = i }
    .hoverFocus(requesters[i])
    .focusProperties {
        // Focus wraps at both ends: up from row 0 goes to row rowCount - 1 and down from the last
        // row goes to row 0, so requesters must hold at least rowCount entries.
        up = requesters[if (i == 0) rowCount - 1 else i - 1]
        down = requesters[if (i == rowCount - 1) 0 else i + 1]
    }
