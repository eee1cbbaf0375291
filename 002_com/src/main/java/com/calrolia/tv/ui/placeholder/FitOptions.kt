package com.calrolia.tv.ui.placeholder

/** Base and minimum sizes for fitting text on one line or wrapped. */
internal class FitOptions(
    val base: Float,
    val oneMin: Float,
    val wrapBase: Float,
    val wrapMin: Float,
)
