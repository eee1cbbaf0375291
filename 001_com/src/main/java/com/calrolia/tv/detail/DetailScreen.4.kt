/*
 * Draws a rounded, faintly tinted box holding a fixed heading and a body line built from the item
 * type. Every size is a base value multiplied by scale, so the whole notice grows or shrinks as
 * one unit.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.designsystem.CalroliaParagraphStyle
import com.calrolia.tv.model.PlayableMedia

private val White = Color(0xFFFFFFFF)

private val Dim = Color(0xCCC5C5C5)

// Boxed notice for item types this screen cannot play yet.
@Composable
internal fun UnsupportedNotice(
    itemType: String?,
    font: FontFamily,
    scale: Float,
) {
    // One shape is used for both the clip and the border, so the fill and the outline share the
    // same corners; for example, scale 1.5 gives a 9dp radius.
    val shape = RoundedCornerShape((6f * scale).dp)
    // Clip comes before background so the tint stays inside the rounded corners, and padding comes
    // last so the text sits inside the border.
    Column(
        modifier =
            Modifier
                .clip(shape)
                .background(Color(0x14FFFFFF))
                .border((1.5f * scale).dp, White.copy(alpha = 0.28f), shape)
                .padding(horizontal = (28f * scale).dp, vertical = (18f * scale).dp),
    ) {
        Text(
            text = "Not supported on this screen yet",
            fontFamily = font,
            fontSize = (28f * scale).sp,
            lineHeight = bodyLineHeightSp(28f * scale).sp,
            color = White.copy(alpha = 0.92f),
        )
        Spacer(Modifier.height((8f * scale).dp))
        // itemType is passed through unchanged, possibly null, and PlayableMedia supplies the
        // wording.
        Text(
            text = PlayableMedia.unsupportedBody(itemType),
            fontFamily = font,
            fontSize = (24f * scale).sp,
            lineHeight = bodyLineHeightSp(24f * scale).sp,
            color = Dim,
            style = CalroliaParagraphStyle,
        )
    }
}
