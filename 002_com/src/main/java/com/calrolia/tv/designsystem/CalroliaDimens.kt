package com.calrolia.tv.designsystem

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Geometry and rhythm.
 *
 * [ContentPadding] is the content safe area built from the screen margins.
 */
object CalroliaDimens {
    /** Horizontal safe-area margin. */
    val ScreenMarginH = 48.dp

    /** Vertical safe-area margin. */
    val ScreenMarginV = 27.dp

    val TileGap = 16.dp
    val RowGap = 28.dp
    val TileTitleGap = 8.dp
    val PosterWidth = 150.dp
    val PosterWidthLg = 180.dp

    // Focus: lift + border + glow.
    val FocusBorderWidth = 3.dp
    /**
     * A 150dp poster grows to 162dp when focused.
     */
    val FocusScale = 1.08f
    val FocusGlow = 16.dp
    val RestElevation = 0.dp

    // 4dp base
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 40.dp

    /**
     * This gives 48dp left and right and 27dp top and bottom, and it follows any change to the
     * margins.
     */
    val ContentPadding: PaddingValues = PaddingValues(
        horizontal = ScreenMarginH,
        vertical = ScreenMarginV,
    )
}
