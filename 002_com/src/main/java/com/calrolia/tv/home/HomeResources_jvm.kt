/*
 * Exposes shared generated image and font resources to composables as Painter or FontFamily
 * values, each loaded through the Compose resources API.
 */
package com.calrolia.tv.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontFamily
import calrolia.shared.generated.resources.Res
import calrolia.shared.generated.resources.calrolia_logo
import calrolia.shared.generated.resources.calrolia_logo_scrim
import calrolia.shared.generated.resources.calrolia_wallpaper
import calrolia.shared.generated.resources.selawik
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource

/**
 * Each painter call must run inside composition.
 */
@Composable fun wallpaperPainter(): Painter = painterResource(Res.drawable.calrolia_wallpaper)
@Composable fun logoPainter(): Painter = painterResource(Res.drawable.calrolia_logo)
@Composable fun logoScrimPainter(): Painter = painterResource(Res.drawable.calrolia_logo_scrim)
/**
 * Builds a family from the single selawik font at Font's default weight and style.
 */
@Composable fun calroliaFontFamily(): FontFamily = FontFamily(Font(Res.font.selawik))
