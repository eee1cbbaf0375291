/*
 * Wraps drawBackChevron as a (DrawScope, Color) lambda, so the caller picks the tint on each draw.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val BackChevronDraw: (DrawScope, Color) -> Unit = { scope, color ->
    scope.drawBackChevron(color)
}
