/*
 * Draws a TV-overlay key hint: a stroked rounded square beside a bordered label, with one colour
 * chosen by the active flag that tints both.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White is only ever used at reduced alpha for the inactive state, while Crimson is used at full
 * strength when active.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)

// Subtitle key hint: a small tinted mark beside the bordered key label.
@Composable
internal fun SubtitleKeyAffordance(keyLabel: String, active: Boolean, font: FontFamily) {
    // copy replaces alpha rather than multiplying it, so the label border below is 0.65 opaque in
    // both states. Only its hue changes between Crimson and White.
    val tint = if (active) Crimson else White.copy(alpha = 0.78f)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(26.dp)) {
            // With no size given, the rectangle spans the whole 26dp canvas. The dp values are
            // converted with toPx so the stroke scales with density.
            drawRoundRect(
                color = tint,
                cornerRadius = CornerRadius(4.dp.toPx()),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .border(2.dp, tint.copy(alpha = 0.65f), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The text takes the unmodified tint, so when inactive it is 0.78 opaque while its
            // border stays at 0.65.
            Text(text = keyLabel, color = tint, fontSize = 20.sp,
                fontFamily = font)
        }
    }
}
