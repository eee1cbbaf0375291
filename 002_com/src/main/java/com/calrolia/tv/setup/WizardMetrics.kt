package com.calrolia.tv.setup

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * The geometry numbers of the setup wizard that vary with the screen size: logo placement,
 * title position and size, the hero band's vertical extent, horizontal padding and whether the
 * compact layout is used.
 */
internal data class WizardMetrics(
    val logoHeight: Dp, val logoTop: Dp, val logoStart: Dp,
    val titleTop: Dp, val bandTop: Dp, val bandBottom: Dp,
    val horizontal: Dp, val titleSize: TextUnit, val compact: Boolean,
)
