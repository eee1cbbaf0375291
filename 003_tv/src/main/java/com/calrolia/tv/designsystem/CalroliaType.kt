package com.calrolia.tv.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** The settings pages' text styles, read from the theme's typography as the settings hub draws its own. */
object CalroliaType {
    /** A page's title, as big as the hub's. */
    val DisplayStyle: TextStyle
        @Composable get() = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp)

    /** A page's lines of text. */
    val BodyStyle: TextStyle
        @Composable get() = MaterialTheme.typography.titleMedium
}
