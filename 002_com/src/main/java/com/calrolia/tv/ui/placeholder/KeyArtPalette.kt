package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Color

/**
 * Colours of a key-art placeholder: the background gradient ends ([top], [bot]), foreground,
 * accent, a deep shade, and the text colours.
 */
class KeyArtPalette(
    val top: Color,
    val bot: Color,
    val fg: Color,
    val accent: Color,
    val deep: Color,
    val text: Color,
    val textDeep: Color,
)
