/*
 * Fixed color palette as Compose Color constants in ARGB hex: accents, dark surfaces, and colors
 * for content drawn on them.
 */
package com.calrolia.tv.designsystem

import androidx.compose.ui.graphics.Color

/**
 * CALROLIA palette. Black, white, red, silver.
 */
object CalroliaColors {
    // Core colors
    val Black = Color(0xFF000000)
    val White = Color(0xFFFFFFFF)
    val Crimson = Color(0xFFC8102E)
    val CrimsonBright = Color(0xFFFF3B52)
    val CrimsonDeep = Color(0xFF8E1B2B)
    val Silver = Color(0xFFC2C7CC)
    val SilverDim = Color(0xFF8A9099)

    // Functional surfaces
    val Ink = Color(0xFF0A0B0D)
    val Surface = Color(0xFF121417)
    val SurfaceVariant = Color(0xFF1B1E22)
    val SurfaceHigh = Color(0xFF24282D)
    val Outline = Color(0xFF2E333A)
    /**
     * Alpha below full, so this dims what lies beneath instead of hiding it.
     */
    val Scrim = Color(0xCC000000)

    // Content
    val OnInk = Color(0xFFF4F5F7)
    val OnSurface = Color(0xFFF4F5F7)
    /**
     * Aliases Silver, so editing Silver changes this too.
     */
    val OnSurfaceVar = Silver
    val OnAccent = White
}
