/*
 * Wraps drawPip as a (DrawScope, Color) lambda that forwards the tint.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val PipGlyph: (DrawScope, Color) -> Unit = { scope, tint ->
    scope.drawPip(tint)
}
