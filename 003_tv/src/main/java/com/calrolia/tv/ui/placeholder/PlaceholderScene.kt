package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Brush

/** A fully resolved placeholder scene: background brush plus positioned text lines
 *  and optional vignette, noise and stamp. */
class PlaceholderScene(
    val params: PlaceholderParams,
    val background: Brush,
    val text: List<PlacedLine>,
    val vignette: Brush? = null,
    val noise: NoiseField? = null,
    val stamp: Stamp? = null,
)
