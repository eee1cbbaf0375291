package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Color

/**
 * Colors of a quiet cover: a top-to-bottom wash and the ink drawn over it.
 */
class QuietPalette(
    // Top stop of the wash.
    val top: Color,
    // Bottom stop of the wash.
    val bot: Color,
    // Ink color for the glyph and monogram.
    val ink: Color,
)
