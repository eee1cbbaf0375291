/*
 * Draws the detail screen's back control: a full-width box whose gradient runs from dark at the
 * top to transparent holds a clickable row made of a hand-drawn icon and a text label. Every size,
 * padding and font size is a base value multiplied by the caller's scale, so the whole control
 * grows or shrinks as one unit. Hover comes from an interaction source and focus from a local
 * flag, and either one brightens the icon and label. Clicking the row calls onBack directly, with
 * no visual indication.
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.designsystem.bodyLineHeightSp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Used at full alpha for the icon strokes and label when active, and at 0.8 alpha otherwise.
 */
private val White = Color(0xFFFFFFFF)

// Back button: a focusable, hoverable row with a gradient backdrop,
// an icon canvas and a label. It is highlighted while hovered or focused.
@Composable
internal fun BackButton(
    onBack: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The same source is passed to both hoverable and clickable, so hover events reported through
    // it feed the hovered state read below.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Focus is not read from the interaction source; onFocusChanged writes this flag, and hasFocus
    // makes focus on the row or any child count.
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color(0xCC000000), androidx.compose.ui.graphics.Color.Transparent))),
    ) {
        // The outer padding comes before hoverable and clickable, so that inset is outside the
        // pointer area, while the last padding lies inside it. At scale 1.5 the row sits 60 dp
        // from the start edge and 42 dp from the top, with 9 dp corners.
        Row(
            modifier = Modifier
                .padding(start = (40f * scale).dp, top = (28f * scale).dp, bottom = (40f * scale).dp)
                .clip(RoundedCornerShape((6f * scale).dp))
                .hoverable(interactionSource = interactionSource)
                .onFocusChanged { focused = it.hasFocus }
                .clickable(interactionSource = interactionSource, indication = null, onClick = onBack)
                .padding(horizontal = (8f * scale).dp, vertical = (6f * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // School icon: a cap outline with a radiating sun at its center.
            Canvas(Modifier.size((30f * scale).dp)) {
                drawPath(
                    path = Path().apply {
                        // The cap top is a diamond through the left tip, top, right tip and bottom
                        // points. All coordinates are fractions of the canvas size, so the shape
                        // scales with it.
                        moveTo(size.width * 0.04f, size.height * 0.38f)
                        lineTo(size.width * 0.5f, size.height * 0.13f)
                        lineTo(size.width * 0.96f, size.height * 0.38f)
                        lineTo(size.width * 0.5f, size.height * 0.63f)
                        close()
                        // A second, open subpath draws the band: two sides drop from y 0.5 to
                        // 0.78, joined by a curve whose control points at 0.88 bow it downward.
                        moveTo(size.width * 0.26f, size.height * 0.5f)
                        lineTo(size.width * 0.26f, size.height * 0.78f)
                        cubicTo(
                            size.width * 0.38f,
                            size.height * 0.88f,
                            size.width * 0.62f,
                            size.height * 0.88f,
                            size.width * 0.74f,
                            size.height * 0.78f,
                        )
                        lineTo(size.width * 0.74f, size.height * 0.5f)
                    },
                    color = if (active) White else White.copy(alpha = 0.8f),
                    style = Stroke(width = size.width * 0.058f),
                )
                // When inactive the sun fades only to 0.9 alpha, less than the 0.8 used for the
                // white strokes.
                val sun = if (active) CalroliaColors.MustardSun else CalroliaColors.MustardSun.copy(alpha = 0.9f)
                // (0.5, 0.38) is the diamond's center, since its top and bottom are at 0.13 and
                // 0.63.
                val center = Offset(size.width * 0.5f, size.height * 0.38f)
                for (i in 0 until 8) {
                    // Rays are 45 degrees apart and start at -PI/2, which points up because canvas
                    // y grows downward. For i = 2 the angle is 0, so that ray points right.
                    val angle = i * (PI * 2.0 / 8) - PI / 2
                    // Each ray runs from 0.25 to 0.33 of the width from the center, so on a 30 px
                    // canvas it runs from 7.5 to 9.9 px.
                    drawLine(
                        sun,
                        center.plus(
                            Offset(
                                cos(angle).toFloat() * size.width * 0.25f,
                                sin(angle).toFloat() * size.width * 0.25f,
                            ),
                        ),
                        center.plus(
                            Offset(
                                cos(angle).toFloat() * size.width * 0.33f,
                                sin(angle).toFloat() * size.width * 0.33f,
                            ),
                        ),
                        strokeWidth = size.width * 0.045f,
                    )
                }
                // The disc is drawn last, over the diamond outline. Its radius of 0.13 leaves a
                // gap before the rays begin at 0.25.
                drawCircle(sun, radius = size.width * 0.13f, center = center)
            }
            Spacer(Modifier.width((8f * scale).dp))
            // The line height is derived from the same scaled font size, so it follows scale as
            // well.
            Text(
                text = "Back",
                color = if (active) White else White.copy(alpha = 0.8f),
                fontSize = (26f * scale).sp,
                fontFamily = font,
                lineHeight = bodyLineHeightSp(26f * scale).sp,
            )
        }
    }
}
