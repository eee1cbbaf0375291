/*
 * Shared rounded-corner shapes, radii in dp except Pill.
 */
package com.calrolia.tv.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner shapes.
 */
object CalroliaShapes {
    val Tile = RoundedCornerShape(10.dp)
    val Card = RoundedCornerShape(12.dp)
    val Button = RoundedCornerShape(8.dp)
    val Sheet = RoundedCornerShape(16.dp)
    /**
     * 50 is a percent: half the shorter side per corner, so the ends are fully round.
     */
    val Pill = RoundedCornerShape(50)
}
