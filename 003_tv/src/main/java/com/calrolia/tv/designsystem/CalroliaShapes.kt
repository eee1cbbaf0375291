package com.calrolia.tv.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shapes. Tiles r10, cards r12, buttons r8, sheets r16, pills fully rounded.
 */
object CalroliaShapes {
    val Tile: RoundedCornerShape = RoundedCornerShape(10.dp)
    val Card: RoundedCornerShape = RoundedCornerShape(12.dp)
    val Button: RoundedCornerShape = RoundedCornerShape(8.dp)
    val Sheet: RoundedCornerShape = RoundedCornerShape(16.dp)
    /**
     * The 50 is a percent, so corners take half the shorter side and any size comes out fully
     * rounded.
     */
    val Pill: RoundedCornerShape = RoundedCornerShape(50)
}
