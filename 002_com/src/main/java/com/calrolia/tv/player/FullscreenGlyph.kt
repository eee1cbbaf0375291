package com.calrolia.tv.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Reads isFullscreen from the immutable state passed in, so the icon changes only through a new
 * instance.
 */
internal class FullscreenGlyph(private val state: TransportState) : (DrawScope, Color) -> Unit {
    override fun invoke(scope: DrawScope, tint: Color) {
        // In fullscreen show the exit form, otherwise the enter form.
        if (state.isFullscreen) scope.drawFullscreenExit(tint) else scope.drawFullscreen(tint)
    }
}
