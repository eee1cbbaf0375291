package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Color

/**
 * A resolved category palette for key-art placeholders.
 */
class KeyArtPalette(
    /** Base colour at the top of the background. */
    val top: Color,
    /** Base colour at the bottom of the background. */
    val bot: Color,
    /** Light foreground colour. */
    val fg: Color,
    /** Accent colour. */
    val accent: Color,
    /** Deep ink colour. */
    val deep: Color,
    /** Preferred text colour. */
    val text: Color,
    /** Deep text colour. */
    val textDeep: Color,
)
