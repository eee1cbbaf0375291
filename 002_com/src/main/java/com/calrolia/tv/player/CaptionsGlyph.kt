/*
 * Exposes drawCaptions as a (DrawScope, Color) lambda, passing the tint through unchanged.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val CaptionsGlyph: (DrawScope, Color) -> Unit = { scope, tint ->
    scope.drawCaptions(tint)
}
