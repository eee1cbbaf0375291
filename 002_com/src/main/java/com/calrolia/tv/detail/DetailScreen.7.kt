/*
 * Draws a back control: a full-width box with a black-to-transparent vertical gradient, holding a
 * clickable row with a hand-drawn arrow and a "Back" label. Hover and focus combine into one
 * active flag that switches both parts between full and dimmed white, and every size is multiplied
 * by scale.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val White = Color(0xFFFFFFFF)

// Back button over a dark top gradient; highlighted while hovered or focused.
@Composable
internal fun BackButton(onBack: () -> Unit, font: FontFamily, scale: Float, modifier: Modifier = Modifier) {
    // One interaction source feeds both hoverable and clickable, so hover is read from the element
    // that takes clicks; indication is null, so the alpha change is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Focus is kept in its own state, set by onFocusChanged on the row.
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    Box(modifier = modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))) {
    // Order matters: the outer padding places the row, clip rounds the hover and click area, and
    // the padding after clickable widens that area around the arrow and label.
    Row(
        modifier = Modifier.padding(start = (40f * scale).dp, top = (28f * scale).dp, bottom = (40f * scale).dp).clip(RoundedCornerShape((6f * scale).dp)).hoverable(interaction).onFocusChanged { focused = it.isFocused }.clickable(interactionSource = interaction, indication = null) { onBack() }.padding(horizontal = (8f * scale).dp, vertical = (6f * scale).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(modifier = Modifier.size((30f * scale).dp)) {
            // The tip sits at 8*scale px on the vertical center, and the shaft ends 4*scale px
            // from the right edge. Each head moves cap px across and cap px up or down, so at
            // scale 1 both are 45-degree strokes spanning 7dp per axis.
            val cap = 7.dp.toPx() * scale
            val col = if (active) White else White.copy(alpha = 0.88f)
            drawLine(col, Offset(8f * scale, size.height / 2f), Offset(size.width - 4f * scale, size.height / 2f), 2.2.dp.toPx() * scale, StrokeCap.Round)
            drawLine(col, Offset(8f * scale, size.height / 2f), Offset(cap + 8f * scale, size.height / 2f - cap), 2.2.dp.toPx() * scale, StrokeCap.Round)
            drawLine(col, Offset(8f * scale, size.height / 2f), Offset(cap + 8f * scale, size.height / 2f + cap), 2.2.dp.toPx() * scale, StrokeCap.Round)
        }
        Spacer(Modifier.width((8f * scale).dp))
        Text("Back", color = if (active) White else White.copy(alpha = 0.80f), fontSize = (26f * scale).sp, fontFamily = font)
    }
    }
}
