package com.calrolia.tv.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Focus treatment for tiles. While [interactionSource] reports focus, the content animates up to
 * [CalroliaDimens.FocusScale], casts a crimson shadow glow at the focus elevation and gets a
 * crimson border; otherwise it rests at scale 1 with the rest elevation and a transparent,
 * zero-width border.
 *
 * Callers pass the same `interactionSource` they use for clicks and focus tracking. [shape] is
 * used for both the shadow and the border, so both hug the tile's corners.
 */
@Composable
fun Modifier.calroliaFocus(
    interactionSource: MutableInteractionSource,
    shape: Shape = CalroliaShapes.Tile,
): Modifier {
    // The scale, glow and border below all key off this one focus value, so they switch together.
    val focused by interactionSource.collectIsFocusedAsState()
    // Only the scale animates. The glow elevation and the border switch immediately when focus
    // toggles.
    val scale by animateFloatAsState(
        targetValue = if (focused) CalroliaDimens.FocusScale else 1f,
        label = "focusScale",
    )
    // This is not animated, so the shadow jumps to the focus elevation at once while the tile is
    // still growing toward focusScale.
    val glow = if (focused) CalroliaDimens.FocusGlow else CalroliaDimens.RestElevation
    // Shadow after the scale so it casts from the SCALED silhouette. The crimson ambient+spot
    // tint is what makes it a *red* glow.
    return this
        .scale(scale)
        .shadow(
            elevation = glow,
            shape = shape,
            ambientColor = CalroliaColors.crimsonBright,
            spotColor = CalroliaColors.crimsonBright,
        )
        // The crimson "you are here" border. Transparent and zero-width when unfocused so the
        // modifier stack is stable across the focus toggle.
        .border(
            width = if (focused) CalroliaDimens.FocusBorderWidth else 0.dp,
            color = if (focused) CalroliaColors.crimsonBright else Color.Transparent,
            shape = shape,
        )
}
