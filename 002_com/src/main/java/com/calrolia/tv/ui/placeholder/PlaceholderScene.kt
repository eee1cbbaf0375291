package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Brush

/**
 * A placeholder cover as plain data: a stack of declarative layers the painter walks.
 */
class PlaceholderScene(
    val params: PlaceholderParams,

    /** Brush painted as the cover's backdrop. */
    val background: Brush,
    val text: List<PlacedLine>,

    /** Optional overlay painted over the background. */
    val vignette: Brush? = null,

    /** Optional film-grain field. */
    val noise: NoiseField? = null,

    /** Optional label stamp. */
    val stamp: Stamp? = null,
)
