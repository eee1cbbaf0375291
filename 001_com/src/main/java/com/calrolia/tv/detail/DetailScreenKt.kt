/*
 * Draws a rounded action button whose look follows one combined "active" state, which is true when
 * it is hovered by a pointer or holds focus. Hover is read from the interaction source and focus
 * from a remembered flag. Together they pick the background, border alpha and text alpha. Every
 * size is multiplied by scale, so scale 1.5 gives 42sp text and 9dp corners.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)

@Composable
internal fun ActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true
) {
    // The same source is passed to hoverable and clickable, so hover events from both end up in
    // the one collected state.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Hover collection does not see focus, so onFocusChanged writes this flag on each focus
    // change.
    var isFocused by remember { mutableStateOf(false) }
    val isActive = isHovered || isFocused

    // Primary is tested before active, so a primary button never gets the translucent white. A
    // secondary button goes from 12% to 20% white when active.
    val backgroundColor = when {
        primary && isActive -> CrimsonBright
        primary -> Crimson
        isActive -> White.copy(alpha = 0.2f)
        else -> White.copy(alpha = 0.12f)
    }

    // Clipping comes before the background so the fill keeps the rounded corners. The padding
    // comes last, so it sits inside the clickable area. Indication is null, so the only feedback
    // is the colour change.
    Row(
        modifier
            .clip(RoundedCornerShape((6 * scale).dp))
            .background(backgroundColor)
            .then(if (!primary) Modifier.border((1.5f * scale).dp, White.copy(alpha = if (isActive) 0.9f else 0.4f), RoundedCornerShape((6 * scale).dp)) else Modifier)
            .hoverable(interactionSource)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = (28 * scale).dp, vertical = (16 * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With showIcon false only the text is drawn, without the 12*scale gap.
        if (showIcon) {
            Canvas(Modifier.size((24 * scale).dp)) {
                drawActionIcon(primary, this)
            }
            Spacer(Modifier.width((12 * scale).dp))
        }
        // The line height comes from bodyLineHeightSp using the same scaled size as fontSize.
        Text(
            text = label,
            color = if (primary) White else White.copy(alpha = 0.9f),
            fontSize = (28 * scale).sp,
            fontFamily = font,
            lineHeight = bodyLineHeightSp(28 * scale).sp
        )
    }
}
