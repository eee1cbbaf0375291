package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// --------------------------------------------------------------------------------------------------------
// Stateless, color-variable icons: one (DrawScope, Color) lambda per icon, handed to GlyphButton.
// --------------------------------------------------------------------------------------------------------

internal val ChaptersDraw: (DrawScope, Color) -> Unit = { scope, color ->
    scope.drawChapters(color)
}
