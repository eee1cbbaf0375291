/*
 * Shows text in a monospace card with rounded corners and a border, and turns a typed server
 * address into a consistent URL form. The card always scrolls sideways; when tall is set it also
 * caps its height and scrolls up and down. The two functions do not call each other.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors

@Composable
fun MonoCard(text: String, tall: Boolean = false) {
    // Clipping comes before the background so the fill keeps the rounded shape. Padding comes
    // after the scroll modifiers, so it scrolls along with the text.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(CalroliaColors.surface)
        .border(1.dp, CalroliaColors.outline, RoundedCornerShape(8.dp))
        .then(
            if (tall) Modifier
                // Tall cards cap their height (smaller on compact layouts) and scroll within it.
                .heightIn(max = if (LocalWizardMetrics.current.compact) 280.dp else 620.dp)
                .verticalScroll(rememberScrollState())
            else Modifier,
        )
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = 14.dp, vertical = 12.dp)
    // Short text stays in the top-left corner instead of being centred.
    Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
        Text(
            text = text,
            color = CalroliaColors.silver,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                lineHeight = 17.sp,
            ),
        )
    }
}

fun normalizeAddress(address: String): String {
    // Whitespace is trimmed first so a trailing space cannot hide slashes from trimEnd.
    var trimmed = address.trim().trimEnd('/')
    if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
        trimmed = "http://$trimmed"
    }
    return trimmed
}
