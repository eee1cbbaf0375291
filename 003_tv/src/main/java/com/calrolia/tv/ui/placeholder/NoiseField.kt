package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset

/** A grain plate: light and dark dot positions drawn at [dotPx]. */
internal class NoiseField(val light: List<Offset>, val dark: List<Offset>, val dotPx: Float)
