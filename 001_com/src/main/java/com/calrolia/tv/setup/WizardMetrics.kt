package com.calrolia.tv.setup

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * The sizes and offsets of the wizard's shell: logo placement, title band, horizontal
 * padding and title text size, plus whether the layout is compact.
 *
 * [RoomyMetrics] and [CompactMetrics] set the scaffold's own sizes, from [edge] to [qrGap];
 * the logo, title-band and padding values follow from them unless given.
 */
data class WizardMetrics(
    val edge: Dp,
    val top: Dp,
    val headerGap: Dp,
    val railTextSize: TextUnit,
    val lockupHeight: Dp,
    val titleSize: TextUnit,
    val titleGap: Dp,
    val tabGap: Dp,
    val body: TextUnit,
    val secondary: TextUnit,
    val buttonPadH: Dp,
    val buttonPadV: Dp,
    val menuItemPadH: Dp,
    val menuItemPadV: Dp,
    val menuIcon: Dp,
    val qrSize: Dp,
    val qrGap: Dp,
    val compact: Boolean = false,
    // The logo is the header's lockup, set at the scaffold's top-start corner.
    val logoHeight: Dp = lockupHeight,
    val logoTop: Dp = top,
    val logoStart: Dp = edge,
    // The title sits one header gap below the lockup; the band starts a title line (about 4/3
    // of its text size) and a title gap below that, and leaves two top margins at the bottom
    // for the Back control.
    val titleTop: Dp = top + lockupHeight + headerGap,
    val bandTop: Dp = titleTop + (titleSize.value * 4f / 3f).dp + titleGap,
    val bandBottom: Dp = top * 2,
    val horizontal: Dp = edge,
    // The searching indicator is twice the menu icon.
    val searching: Dp = menuIcon * 2,
)
