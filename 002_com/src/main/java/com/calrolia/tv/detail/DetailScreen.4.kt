/*
 * Draws one action button for a TV detail screen: a rounded row whose fill and border change when
 * it is hovered or focused, with an optional Canvas icon before a text label. Hover comes from an
 * interaction source and focus from a remembered flag, and either one makes the button active.
 * Every size is multiplied by scale, so the whole button grows or shrinks together.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)

/** Focusable, hoverable button with an optional icon drawn before its label. */
@Composable
private fun ActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true,
) {
    // The same source is passed to hoverable and clickable below, so the hover state read here
    // covers the whole row.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Written by onFocusChanged below and remembered so its value survives recomposition.
    val focused = remember { mutableStateOf(false) }
    val active = hovered || focused.value

    // Primary buttons get solid crimson, brighter when active. Secondary buttons get translucent
    // white, with alpha 0x33 (about 20%) when active and 0x1F (about 12%) otherwise.
    val bg = when {
        primary && active -> CrimsonBright
        primary -> Crimson
        active -> Color(0x33FFFFFF)
        else -> Color(0x1FFFFFFF)
    }
    // For example, a scale of 1.5 gives 9dp corners, and the same shape is used for the clip and
    // the border.
    val shape = RoundedCornerShape((6f * scale).dp)
    // Modifier order matters here. Clip comes before background so the fill follows the rounded
    // corners. Padding comes last, so it sits inside the background and the clickable area. Only
    // secondary buttons get a border, at 0.9 alpha when active and 0.4 otherwise.
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg)
            .then(
                if (!primary) Modifier.border(
                    (1.5f * scale).dp,
                    White.copy(alpha = if (active) 0.9f else 0.4f),
                    shape,
                ) else Modifier,
            )
            .hoverable(interactionSource)
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = (28f * scale).dp, vertical = (16f * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showIcon) {
            Canvas(Modifier.size((24f * scale).dp)) {
                // Play triangle for the primary button, folder shape otherwise.
                val c = White
                // This local size shadows the DrawScope size, and every coordinate below is a
                // fraction of it, so the icon scales with the canvas.
                val size = size.minDimension
                if (primary) {
                    // This draws a right-pointing triangle. With a 24px canvas its corners are
                    // (6.72, 4.32), (6.72, 19.68) and (20.64, 12).
                    val path = Path().apply {
                        moveTo(size * 0.28f, size * 0.18f)
                        lineTo(size * 0.28f, size * 0.82f)
                        lineTo(size * 0.86f, size * 0.5f)
                        close()
                    }
                    drawPath(path, c)
                } else {
                    // The rectangle is centred horizontally, then nudged down by 8% of the size.
                    // With a size of 24 this gives a width of 21.6, a height of 17.28, a left of
                    // 1.2 and a top of 5.28.
                    val folderW = size * 0.9f
                    val folderH = size * 0.72f
                    val left = (size - folderW) / 2
                    val top = (size - folderH) / 2 + size * 0.08f
                    drawRoundRect(
                        color = c,
                        topLeft = Offset(left, top),
                        size = androidx.compose.ui.geometry.Size(folderW, folderH),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(size * 0.07f),
                    )
                }
            }
            // The gap only exists when an icon is drawn, so a label without an icon starts right
            // at the padding.
            Spacer(Modifier.width((12f * scale).dp))
        }
        // Secondary labels are dimmed slightly to 90% alpha, while primary labels are fully
        // opaque.
        Text(
            label,
            color = if (primary) White else White.copy(alpha = 0.9f),
            fontSize = (28f * scale).sp,
            fontFamily = font,
        )
    }
}
