/*
 * Draws a square tap target with a centred glyph that is full white while a pointer hovers and
 * dimmed otherwise. Hover state flows from a remembered interaction source into the tint passed to
 * the glyph lambda, and taps reach onClick through a pointer handler.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

/** Tappable square button that draws [glyph], dimmed unless hovered. */
@Composable
internal fun GlyphButton(onClick: () -> Unit, size: Dp, glyph: DrawScope.(Color) -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Keying remember on onClick keeps one handler across recompositions until a different onClick
    // arrives.
    val handler = remember(onClick) { PointerInputEventHandler { detectTapGestures { onClick() } } }
    Box(
        Modifier.size(size).hoverable(source)
            .pointerInput(Unit, handler),
        contentAlignment = Alignment.Center,
    ) {
        // Unhovered, the glyph is drawn at 78% opacity.
        val tint = if (hovered) White else White.copy(alpha = 0.78f)
        // The canvas takes two thirds of the button, e.g. a 48.dp button gives about a 31.7.dp
        // glyph area.
        Canvas(Modifier.size(size * 0.66f)) { glyph(tint) }
    }
}

private val White = Color(0xFFFFFFFF)
