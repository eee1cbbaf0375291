/*
 * Draws the exit glyph when the held TransportState is fullscreen and the enter glyph otherwise.
 * The state is fixed at construction, so switching glyphs needs a new instance.
 */
package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class FullscreenToggleDraw(private val state: TransportState) : (DrawScope, Color) -> Unit {
    override fun invoke(scope: DrawScope, color: Color) {
        if (state.isFullscreen) scope.drawFullscreenExit(color) else scope.drawFullscreen(color)
    }
}
