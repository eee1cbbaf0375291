package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset

/**
 * The placeholder's grain: positions of the [light] and [dark] dots, each [dotPx] across.
 */
class NoiseField(
    val light: List<Offset>,
    val dark: List<Offset>,
    val dotPx: Float,
)
