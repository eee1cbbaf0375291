package com.calrolia.tv.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.sp

/**
 * Dark-only scheme. CalroliaTheme never switches to a light or dynamic scheme, so every on-color
 * here must stay readable against these dark surfaces.
 */
val CalroliaColorScheme: ColorScheme = darkColorScheme(
    primary = CalroliaColors.crimson,
    onPrimary = CalroliaColors.onAccent,
    primaryContainer = CalroliaColors.crimsonDeep,
    onPrimaryContainer = CalroliaColors.white,
    secondary = CalroliaColors.silver,
    onSecondary = CalroliaColors.ink,
    secondaryContainer = CalroliaColors.surfaceVariant,
    onSecondaryContainer = CalroliaColors.onSurfaceVar,
    background = CalroliaColors.ink,
    onBackground = CalroliaColors.onInk,
    surface = CalroliaColors.surface,
    onSurface = CalroliaColors.onSurface,
    surfaceVariant = CalroliaColors.surfaceVariant,
    onSurfaceVariant = CalroliaColors.onSurfaceVar,
    error = CalroliaColors.crimsonBright,
    onError = CalroliaColors.white,
    outline = CalroliaColors.silver,
    outlineVariant = CalroliaColors.outline,
    scrim = CalroliaColors.scrim,
)

/** Display face; currently the platform default family. */
private val Display: SystemFontFamily = FontFamily.Default

/**
 * Only these roles are set. Others, such as bodyMedium and labelSmall, keep Material 3 defaults
 * rather than Display, so screens using them won't match.
 */
private val CalroliaTypography = Typography(
    displayLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.SemiBold, fontSize = 57.sp, lineHeight = 64.sp),
    headlineMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 36.sp),
    titleLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 18.sp, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    labelLarge = TextStyle(fontFamily = Display, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = Display, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * Only small, medium and large map to Calrolia shapes; extraSmall and extraLarge keep Material
 * defaults.
 */
val CalroliaMaterialShapes: Shapes = Shapes(
    small = CalroliaShapes.Button,
    medium = CalroliaShapes.Tile,
    large = CalroliaShapes.Card,
)

/**
 * Descendants read Calrolia colors, type and shapes through MaterialTheme, so components need no
 * Calrolia-specific parameters.
 */
@Composable
fun CalroliaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CalroliaColorScheme,
        typography = CalroliaTypography,
        shapes = CalroliaMaterialShapes,
        content = content,
    )
}
