package com.calrolia.tv.setup

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.minimalBringIntoView

/** Size threshold below which the wizard uses [CompactMetrics] instead of [RoomyMetrics]. */
private val COMPACT_BELOW = 620.dp

/**
 * Bring-into-view spec: an item that fits the viewport is handled by [minimalBringIntoView].
 * An item taller than the viewport is never centred — its leading edge is aligned when it
 * starts below the viewport start, its trailing edge when it ends before the viewport end,
 * and otherwise the viewport holds still.
 */
private val WizardBandBringIntoView = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        if (size <= containerSize) {
            // An item exactly as tall as the viewport also takes this branch.
            minimalBringIntoView.calculateScrollDistance(offset, size, containerSize)
        } else when {
            // With a 500 viewport, an 800-tall item at offset 100 scrolls by 100, so its top meets
            // the viewport top.
            offset > 0f -> offset
            // The result is negative here. With a 500 viewport, an 800-tall item at offset -400
            // ends at 400, so this scrolls by -100 to bring its end to the viewport end.
            offset + size < containerSize -> offset + size - containerSize
            else -> 0f
        }
}

// ---- Metrics --------------------------------------------------------------

/**
 * Absolute sizes of the wizard layout, in two variants: [RoomyMetrics] and [CompactMetrics].
 */
private data class WizardMetrics(
    val cellMinHeight: Dp,
    val entryMessagePadding: Dp,
    val entryHeroHeight: Dp,
    val roadmapCellMinHeight: Dp,
    val dayThumbnailSize: Dp,        // square
    val rosterArtIconSize: Dp,
    val rosterArtPadding: Dp,
    val tempSize: TextUnit,
    val tempRules: Boolean,          // temperature cell hairlines — compact only
    val sectionGap: Dp,
)

private val RoomyMetrics = WizardMetrics(
    cellMinHeight = 140.dp,
    entryMessagePadding = 40.dp,
    entryHeroHeight = 48.dp,
    roadmapCellMinHeight = 188.dp,
    dayThumbnailSize = 272.dp,
    rosterArtIconSize = 112.dp,
    rosterArtPadding = 80.dp,
    tempSize = 44.sp,
    tempRules = false,
    sectionGap = 28.dp,
)

private val CompactMetrics = WizardMetrics(
    cellMinHeight = 68.dp,
    entryMessagePadding = 20.dp,
    entryHeroHeight = 40.dp,
    roadmapCellMinHeight = 96.dp,
    dayThumbnailSize = 142.dp,
    rosterArtIconSize = 68.dp,
    rosterArtPadding = 48.dp,
    tempSize = 30.sp,
    tempRules = true,
    sectionGap = 36.dp,
)

/**
 * Readers with no provider above them get RoomyMetrics. compositionLocalOf recomposes only those
 * readers when the provided metrics change.
 */
private val LocalWizardMetrics: ProvidableCompositionLocal<WizardMetrics> = compositionLocalOf { RoomyMetrics }
