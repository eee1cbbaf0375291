/*
 * Defines the app's palette as Compose Color constants: primitive hues, dark surface tones and the
 * tones drawn on them, with later entries reusing earlier ones by reference so a change to a
 * primitive carries through. A second block repeats the palette under lower-case names; on the JVM
 * each would otherwise get the same getter name as its capitalised twin, so @get:JvmName renames
 * those getters.
 */
package com.calrolia.tv.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Palette.
 */
object CalroliaColors {
    // ── Primitives ─────────────────────────────────────────────────────────
    val Black = Color(0xFF000000)
    val White = Color(0xFFFFFFFF)
    val Crimson = Color(0xFFC8102E)
    val CrimsonBright = Color(0xFFFF3B52)
    val CrimsonDeep = Color(0xFF8E1B2B)
    val Silver = Color(0xFFC2C7CC)
    val SilverDim = Color(0xFF8A9099)

    // ── Surfaces ───────────────────────────────────────────────────────────
    val Ink = Color(0xFF0A0B0D)
    val Surface = Color(0xFF121417)
    val SurfaceVariant = Color(0xFF1B1E22)
    val SurfaceHigh = Color(0xFF24282D)
    val Outline = Color(0xFF2E333A)
    val Scrim = Color(0xCC000000)            // 80% black

    // ── Content tones ──────────────────────────────────────────────────────
    val OnInk = Color(0xFFF4F5F7)
    val OnSurface = Color(0xFFF4F5F7)
    /**
     * Refers to Silver, so changing Silver also changes this tone and its lower-case twin.
     */
    val OnSurfaceVar = Silver
    val OnAccent = White

    // ── Tones that only some screens use ───────────────────────────────────
    val OnInkDim = SilverDim
    /**
     * OnInk holds the same value as OnSurface but is a separate constant, so the two can be
     * changed apart.
     */
    val TextPrimary = OnInk
    val TextSecondary = Silver
    val MustardSun = Color(0xFFE8B339)

    // ── The same palette under the lower-case names that screens read ─────
    // (JvmName keeps each getter apart from its capitalised twin's.)
    @get:JvmName("blackTone") val black = Black
    @get:JvmName("whiteTone") val white = White
    @get:JvmName("crimsonTone") val crimson = Crimson
    @get:JvmName("crimsonBrightTone") val crimsonBright = CrimsonBright
    @get:JvmName("crimsonDeepTone") val crimsonDeep = CrimsonDeep
    @get:JvmName("silverTone") val silver = Silver
    @get:JvmName("silverDimTone") val silverDim = SilverDim
    @get:JvmName("inkTone") val ink = Ink
    /**
     * No capitalised InkRaised exists, so this getter cannot clash and needs no JvmName; the same
     * holds for inkMuted, onInkMuted and textDim.
     */
    val inkRaised = SurfaceHigh
    val inkMuted = SurfaceVariant
    @get:JvmName("surfaceTone") val surface = Surface
    @get:JvmName("surfaceVariantTone") val surfaceVariant = SurfaceVariant
    @get:JvmName("surfaceHighTone") val surfaceHigh = SurfaceHigh
    @get:JvmName("outlineTone") val outline = Outline
    @get:JvmName("scrimTone") val scrim = Scrim
    @get:JvmName("onInkTone") val onInk = OnInk
    val onInkMuted = Silver
    @get:JvmName("onSurfaceTone") val onSurface = OnSurface
    @get:JvmName("onSurfaceVarTone") val onSurfaceVar = OnSurfaceVar
    @get:JvmName("onAccentTone") val onAccent = OnAccent
    val textDim = SilverDim
    /**
     * ember exists only here, with no capitalised counterpart above.
     */
    val ember = Color(0xFFE0662B)
}
