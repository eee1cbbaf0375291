/*
 * Draws a full-screen notice for the comic reader: a centred column holding a title, a paragraph
 * body, a crimson-outlined Close button and a dim hint line. Every size, including padding, font
 * size, line height, corner radius and border width, is multiplied by the same scale factor s, so
 * one value resizes the whole layout. The only input handled is a tap on the button, which calls
 * onClose.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.designsystem.CalroliaParagraphStyle

/**
 * ARGB colours: Dim has alpha 0xCC (about 80%) and Dim2 has 0x99 (about 60%), so the hint line
 * reads fainter than the body.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Dim = Color(0xCCC5C5C5)
private val Dim2 = Color(0x99C5C5C5)

// Centred title, body text and a tappable close button, scaled by s.
@Composable
internal fun CentredNotice(
    title: String, body: String, font: FontFamily, s: Float, onClose: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(horizontal = (140 * s).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each line height is computed from the same scaled size as its font, so the text
            // spacing grows with s too.
            Text(title, color = White, fontSize = (36 * s).sp, fontFamily = font,
                textAlign = TextAlign.Center, lineHeight = bodyLineHeightSp(36 * s).sp)
            Spacer(Modifier.height((12 * s).dp))
            Text(body, color = Dim, fontSize = (26 * s).sp, fontFamily = font,
                textAlign = TextAlign.Center, lineHeight = bodyLineHeightSp(26 * s).sp,
                style = CalroliaParagraphStyle)
            Spacer(Modifier.height((30 * s).dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape((6 * s).dp))
                    .border(2.dp * s, Crimson, RoundedCornerShape((6 * s).dp))
                    .pointerInput(onClose) { detectTapGestures(onTap = { onClose() }) }
                    .padding(horizontal = (30 * s).dp, vertical = (12 * s).dp),
            ) {
                Text("Close", color = White, fontSize = (26 * s).sp, fontFamily = font,
                    lineHeight = bodyLineHeightSp(26 * s).sp)
            }
            Spacer(Modifier.height((12 * s).dp))
            Text("BACK TO LEAVE", color = Dim2, fontSize = (18 * s).sp,
                fontFamily = font, textAlign = TextAlign.Center,
                lineHeight = bodyLineHeightSp(18 * s).sp)
        }
    }
}
