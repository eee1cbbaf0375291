package com.calrolia.tv.library

import androidx.compose.ui.graphics.Color
import com.calrolia.tv.designsystem.CalroliaColors

// The wall's tones. The library files read them bare, some capitalised and some not, so each
// stands under both names (JvmName keeps the lower-case getters apart from their twins').
// Dark1 is the resting text, Dark2 the secondary line, Dark3 the dimmest (disabled letters,
// glyphs, hints). The plates are the opaque backs of the sidebar and the keyboard panel.
internal val White = CalroliaColors.White
internal val Crimson = CalroliaColors.Crimson
internal val Dark1 = CalroliaColors.Silver
internal val Dark2 = CalroliaColors.SilverDim
internal val Dark3 = Color(0xFF5C626B)
internal val GreyTint = CalroliaColors.SurfaceVariant
internal val SidebarPlate = CalroliaColors.Surface
internal val KeyboardPlate = CalroliaColors.Ink

@get:JvmName("whiteTone") internal val white = White
@get:JvmName("crimsonTone") internal val crimson = Crimson
@get:JvmName("dark1Tone") internal val dark1 = Dark1
@get:JvmName("dark2Tone") internal val dark2 = Dark2
@get:JvmName("dark3Tone") internal val dark3 = Dark3
@get:JvmName("sidebarPlateTone") internal val sidebarPlate = SidebarPlate
@get:JvmName("keyboardPlateTone") internal val keyboardPlate = KeyboardPlate
