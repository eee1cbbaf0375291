package com.calrolia.tv.designsystem

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Design tokens for spacing and sizes. The xs–xl steps are the shared set for paddings and gaps.
 */
object CalroliaDimens {
    val ScreenMarginH = 48.dp   // horizontal screen margin
    val ScreenMarginV = 27.dp   // vertical screen margin
    val TileGap = 16.dp         // gap between tiles in a row
    val RowGap = 28.dp          // gap between rows
    val TileTitleGap = 8.dp     // gap between tile and its text block
    val PosterWidth = 150.dp    // poster tile width
    val PosterWidthLg = 180.dp  // large poster tile width
    val FocusBorderWidth = 3.dp // border width at focus
    /**
     * At 1.08 a 150dp poster grows to 162dp, 6dp per side, which stays inside the 16dp TileGap.
     */
    val FocusScale = 1.08f      // scale at focus
    val FocusGlow = 16.dp       // outer glow at focus
    val RestElevation = 0.dp    // elevation at rest (flat)

    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 40.dp

    /**
     * Built from the screen margins, so changing those moves every screen padded with this.
     */
    val ContentPadding = PaddingValues(
        horizontal = ScreenMarginH,
        vertical = ScreenMarginV,
    )
}
