/*
 * Adapts drawBackChevron into a (DrawScope, Color) lambda that draws with the given tint.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val BackChevronGlyph: (DrawScope, Color) -> Unit = { scope, tint ->
    scope.drawBackChevron(tint)
}
