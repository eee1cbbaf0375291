/*
 * Three colors that the Quiet placeholder variant carries as its palette.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Color

class QuietPalette(val top: Color, val bot: Color, val ink: Color)
