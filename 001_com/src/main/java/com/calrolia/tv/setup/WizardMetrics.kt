package com.calrolia.tv.setup

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * The sizes and offsets of the wizard's shell: logo placement, title band, horizontal
 * padding and title text size, plus whether the layout is compact.
 */
data class WizardMetrics(
    val logoHeight: Dp,
    val logoTop: Dp,
    val logoStart: Dp,
    val titleTop: Dp,
    val bandTop: Dp,
    val bandBottom: Dp,
    val horizontal: Dp,
    val titleSize: TextUnit,
    val compact: Boolean,
    val searching: Dp,
)
