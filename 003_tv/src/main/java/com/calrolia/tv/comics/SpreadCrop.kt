package com.calrolia.tv.comics

import kotlin.ranges.coerceIn

/** Kept window, as fractions of a source image's width. */
data class SpreadCrop(val startFraction: Float, val endFraction: Float) {
    /** Horizontal bias (`-1..1`) that places exactly this window when cropping. */
    val horizontalBias: Float
        get() {
            val keptWidth = endFraction - startFraction
            val excessBelowStart = startFraction // fraction cropped before the window
            val leftover = 1f - keptWidth
            // Without this, a near-zero leftover would blow up the division.
            if (leftover <= 0.0001f) return 0f // keeps (nearly) everything
            // E.g. window 0.2..0.7: leftover 0.5, bias 2*0.2/0.5 - 1 = -0.2.
            val bias = 2f * excessBelowStart / leftover - 1f
            return bias.coerceIn(-1f, 1f)
        }
}
