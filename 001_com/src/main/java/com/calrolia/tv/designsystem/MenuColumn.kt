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

/** Crimson accent, used for an active chevron. */
private val MenuCrimson = Color(0xFFC8102E)

/** Muted smoke, used for a chevron that is shown but not active. */
private val MenuSmoke = Color(0xCCC5C5C5)

/**
 * The default number of rows ([MenuColumn] maxVisibleRows) a scrolling menu
 * band shows at most — see [menuGeometry].
 */
const val MENU_MAX_VISIBLE_ROWS = 7

/**
 * A scrolling menu column. The first `rowCount - pinnedCount` rows scroll in a
 * band of at most [maxVisibleRows] rows; the last [pinnedCount] rows (clamped to
 * [rowCount]) are pinned below the band after a half-row gap and never scroll.
 * The whole stack is centred vertically in [containerHeight], or in the window
 * height when that is unspecified.
 *
 * The band fades out at an edge that has more to scroll to, unless the focused
 * row sits at that edge. A pair of scroll chevrons beside the band, offset
 * horizontally by [arrowGap], shows which ways the band can scroll; a chevron
 * turns crimson while the focused row sits at its end.
 *
 * [row] builds each row from its index and the modifier it must apply. UP and
 * DOWN wrap around all rows; DOWN from the last row goes to [tailFocus] when set,
 * and UP from the first row to [upExit].
 * [sideFocus] and [leftFocus], when set, take RIGHT and LEFT from every row.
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
    tailFocus: FocusRequester? = null,
    sideFocus: FocusRequester? = null,
    leftFocus: FocusRequester? = null,
    upExit: FocusRequester? = null,
    row: @Composable (position: Int, modifier: Modifier) -> Unit,
) {
    // Clamped so a pinnedCount beyond rowCount pins every row and a negative count pins none.
    val pinned = pinnedCount.coerceIn(0, rowCount)
    val run = rowCount - pinned

    val windowHeight = with(LocalDensity.current) {
        LocalWindowInfo.current.containerSize.height.toDp()
    }
    // Falls back to the window height when no container height is given.
    val container = if (containerHeight.isSpecified) containerHeight else windowHeight
    // One geometry function decides the band size, the gap, the pinned tail and
    // the blank space above the menu.
    val geo = menuGeometry(container, rowHeight, rowCount, pinned, maxVisibleRows)
    val gap = geo.gap
    val bandRows = geo.bandRows
    val bandHeight = geo.bandHeight
    // Space above the menu that centres it in the container.
    val blank = geo.blank

    // The fade edge scales with the session scale.
    val fadeHeight = 16.dp * scale
    val scroll = rememberScrollState()
    val overflowing = run > bandRows

    // Index of the row that last gained focus, -1 before any has.
    val focusedIndex = remember { mutableStateOf(-1) }
    // The first and last band rows currently in view, derived from the scroll
    // position in whole rows.
    val rowPx = with(LocalDensity.current) { rowHeight.toPx() }
    // Snaps a partly scrolled band to the nearest whole row. The rowPx guard avoids dividing by
    // zero, where 0/0 gives NaN and roundToInt throws.
    val firstVisible = if (rowPx > 0f) (scroll.value / rowPx).roundToInt() else 0
    // Clamped to the last band row so lastVisible never reaches a pinned index. With run 0 it
    // stays at 0, but the band is not drawn then.
    val lastVisible = (firstVisible + bandRows - 1).coerceAtMost((run - 1).coerceAtLeast(0))
    val canUp = overflowing && scroll.canScrollBackward
    val canDown = overflowing && scroll.canScrollForward
    // A focused pinned row or the initial -1 never matches either edge, so focus there leaves both
    // fades and both chevrons inactive.
    val focusAtTop = focusedIndex.value == firstVisible
    val focusAtBottom = focusedIndex.value == lastVisible

    Box(modifier.height(container)) {
        Column(Modifier.fillMaxWidth()) {
            Spacer(Modifier.height(blank))
            if (run > 0) {
                // Replaces the default spec so a focus move scrolls only far enough to show the
                // whole row.
                CompositionLocalProvider(
                    LocalBringIntoViewSpec provides minimalBringIntoView,
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .height(bandHeight)
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // Capped at half the band height so the top and bottom gradients
                                // never overlap.
                                val fade = fadeHeight.toPx().coerceAtMost(size.height / 2)
                                // Fade the top edge while there is more above, unless the
                                // focused row is the top visible one.
                                if (canUp && !focusAtTop) {
                                    // DstIn keeps the content scaled by the brush alpha, so
                                    // transparent stops erase and black stops keep the row.
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            0f to Color.Transparent,
                                            1f to Color.Black,
                                            startY = 0f, endY = fade,
                                        ),
                                        size = Size(size.width, fade),
                                        blendMode = BlendMode.DstIn,
                                    )
                                }
                                // Likewise for the bottom edge and the bottom visible row.
                                if (canDown && !focusAtBottom) {
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            0f to Color.Black,
                                            1f to Color.Transparent,
                                            startY = size.height - fade, endY = size.height,
                                        ),
                                        topLeft = Offset(0f, size.height - fade),
                                        size = Size(size.width, fade),
                                        blendMode = BlendMode.DstIn,
                                    )
                                }
                            }
                            .verticalScroll(scroll),
                    ) {
                        for (i in 0 until run) {
                            row(
                                i,
                                Modifier
                                    .fillMaxWidth()
                                    .height(rowHeight)
                                    .focusRequester(requesters[i])
                                    .onFocusChanged { if (it.isFocused) focusedIndex.value = i }
                                    .hoverFocus(requesters[i])
                                    .focusProperties {
                                        // Up from row 0 goes to upExit or wraps to the last row, which may be
                                        // pinned. requesters needs at least rowCount entries or
                                        // this indexing throws.
                                        up = if (i == 0) upExit ?: requesters[rowCount - 1] else requesters[i - 1]
                                        // When tailFocus is set, DOWN from the last row leaves the
                                        // menu instead of wrapping to row 0.
                                        down = if (i == rowCount - 1)
                                            tailFocus ?: requesters[0]
                                        else requesters[i + 1]
                                        if (sideFocus != null) right = sideFocus
                                        if (leftFocus != null) left = leftFocus
                                    },
                            )
                        }
                    }
                }
                // Inside the run check, so a menu that is all tail has no leading gap.
                Spacer(Modifier.height(gap))
            }
            if (pinned > 0) {
                Column(Modifier.fillMaxWidth()) {
                    for (i in run until rowCount) {
                        row(
                            i,
                            Modifier
                                .fillMaxWidth()
                                .height(rowHeight)
                                .focusRequester(requesters[i])
                                .onFocusChanged { if (it.isFocused) focusedIndex.value = i }
                                .hoverFocus(requesters[i])
                                .focusProperties {
                                    // Same wrap rules as the band rows, so UP and DOWN cross
                                    // between band and tail seamlessly.
                                    up = if (i == 0) upExit ?: requesters[rowCount - 1] else requesters[i - 1]
                                    down = if (i == rowCount - 1)
                                        tailFocus ?: requesters[0]
                                    else requesters[i + 1]
                                    if (sideFocus != null) right = sideFocus
                                    if (leftFocus != null) left = leftFocus
                                },
                        )
                    }
                }
            }
        }
        // The scroll chevron column, overlaying the band's height at the top end.
        if (run > 0) {
            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = arrowGap, y = blank)
                    .height(bandHeight),
                // The up chevron sits at the band's top edge, the down one at its bottom.
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                // A chevron is active exactly when its edge's fade is suppressed, so it shows that
                // the focused row is at that edge.
                MenuScrollChevron(up = true, shown = canUp, active = canUp && focusAtTop, scale = scale)
                MenuScrollChevron(up = false, shown = canDown, active = canDown && focusAtBottom, scale = scale)
            }
        }
    }
}

/**
 * One menu scroll chevron: a triangle pointing [up] or down, crimson when
 * [active] and smoke otherwise.
 */
@Composable
private fun MenuScrollChevron(up: Boolean, shown: Boolean, active: Boolean, scale: Float) {
    // Keep the slot but skip the glyph when there's nothing to scroll to.
    val w = 20.dp * scale
    val h = 12.dp * scale
    // The spacer keeps the chevron's size so SpaceBetween still places the other chevron at the
    // band's edge.
    if (!shown) {
        Spacer(Modifier.size(w, h))
        return
    }
    Canvas(Modifier.size(w, h)) {
        val p = Path()
        if (up) {
            // Apex at top centre, base along the bottom.
            p.moveTo(size.width / 2f, 0f); p.lineTo(size.width, size.height); p.lineTo(0f, size.height)
        } else {
            // Base along the top, apex at bottom centre.
            p.moveTo(0f, 0f); p.lineTo(size.width, 0f); p.lineTo(size.width / 2f, size.height)
        }
        p.close()
        drawPath(p, color = if (active) MenuCrimson else MenuSmoke)
    }
}

/**
 * The scrolling-menu bring-into-view policy: scroll by the minimum that brings
 * the row fully into view, with no edge inset. A row already inside the
 * container needs no move at all.
 */
val minimalBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        when {
            // Example: a row at offset -40 scrolls by -40; offset 300 with size 60 in a 330
            // container scrolls by 30.
            offset < 0f -> offset                       // starts above the container → scroll up to its top
            offset + size > containerSize -> offset + size - containerSize  // ends below → scroll down to its bottom
            else -> 0f                                  // fully inside → no scroll
        }
}

/**
 * Whether [collectionType] is one of the synthetic row types pinned to the
 * menu's foot. Compared in lower case.
 */
fun isSyntheticMenuType(collectionType: String?): Boolean =
    collectionType?.lowercase() in PINNED_MENU_TYPES

private val PINNED_MENU_TYPES = setOf(
    "resume", "settings", "reconnect", "retry", "yourlibrary", "update", "downloads",
)

/**
 * The number of synthetic entries with which [collectionTypes] ends — the size
 * of the menu's pinned tail. Only the trailing run counts.
 */
fun pinnedMenuTailCount(collectionTypes: List<String?>): Int {
    var n = 0
    for (i in collectionTypes.indices.reversed()) {
        // Stops at the first non-synthetic entry from the end. Example: movies, settings, tv,
        // retry, downloads gives 2.
        if (!isSyntheticMenuType(collectionTypes[i])) break
        n++
    }
    return n
}

/**
 * How a menu of [rowCount] rows occupies a [container]: the last [pinnedCount]
 * rows (clamped to [rowCount]) form the pinned tail, the rest scroll in a band
 * of at most [maxVisibleRows] rows. When both a band and a tail exist they are
 * separated by half a row. The band gets the space left after the gap and tail,
 * but at least one row. The blank space above centres band, gap and tail as one
 * unit and is never negative.
 */
fun menuGeometry(
    container: Dp,
    rowHeight: Dp,
    rowCount: Int,
    pinnedCount: Int,
    maxVisibleRows: Int = MENU_MAX_VISIBLE_ROWS,
): MenuGeometry {
    val pinned = pinnedCount.coerceIn(0, rowCount)
    val run = rowCount - pinned
    // The half-row gap appears only when both a band and a tail exist.
    val gap = if (pinned > 0 && run > 0) rowHeight / 2 else 0.dp
    val tailHeight = rowHeight * pinned
    // Even when the tail and gap leave no room, the band keeps one row; the stack then outgrows
    // the container and blank clamps to 0.
    val bandSpace = (container - gap - tailHeight).coerceAtLeast(rowHeight)
    // Truncates to whole rows, so a partial row of space is left to the blank. Kotlin's coerceIn
    // throws when maxVisibleRows is below 1. Example: container 540dp, row 60dp, 12 rows with 2
    // pinned gives gap 30, tail 120, band space 390, 6.5 truncated to 6 rows.
    val visibleRows = (bandSpace / rowHeight).toInt().coerceIn(1, maxVisibleRows)
    val bandRows = minOf(visibleRows, run)
    val bandHeight = rowHeight * bandRows
    // Continuing the example, 540 minus (360 + 30 + 120) leaves 30, so blank is 15dp.
    val blank = ((container - (bandHeight + gap + tailHeight)) / 2).coerceAtLeast(0.dp)
    return MenuGeometry(bandRows, bandHeight, gap, tailHeight, blank)
}
