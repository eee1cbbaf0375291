package com.calrolia.tv.designsystem

import androidx.compose.ui.unit.Dp

/**
 * The corner menu's measured geometry: a band of [bandRows] rows with a total height of
 * [bandHeight], followed by [gap] and a tail of [tailHeight]; [blank] is an additional spacing.
 */
data class MenuGeometry(
    val bandRows: Int,
    val bandHeight: Dp,
    val gap: Dp,
    val tailHeight: Dp,
    val blank: Dp,
) {
    /** The corner's full extent: band, gap and tail. */
    val blockHeight: Dp get() = bandHeight + gap + tailHeight
}
