package com.calrolia.tv.setup

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Spacing and sizing used to lay out the setup wizard. */
data class WizardMetrics(
    val logoHeight: Dp,
    val logoTop: Dp,
    val logoStart: Dp,
    val titleTop: Dp,
    val bandTop: Dp,
    val bandBottom: Dp,
    val horizontal: Dp,
    val titleSize: TextUnit,
    /** Whether the compact layout is used. */
    val compact: Boolean,
)
