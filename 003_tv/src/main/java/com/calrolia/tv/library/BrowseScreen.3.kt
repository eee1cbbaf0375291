/*
 * Draws small flag badges: a rounded translucent chip around one text label, and a rating row of a
 * star and a number. Every size is multiplied by scale, so one factor resizes both badges.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Flag components ──────────────────────────────────────────────────────────

@Composable
internal fun FlagChip(text: String, font: FontFamily, scale: Float) {
    // Clip comes before background so the fill gets rounded corners, and padding comes after so it
    // lies inside the fill; alpha 0x33 makes it about 20% opaque.
    Box(
        Modifier
            .clip(RoundedCornerShape((4f * scale).dp))
            .background(Color(0x33FFFFFF))
            .padding(horizontal = (12f * scale).dp, vertical = (4f * scale).dp)
    ) {
        Text(
            text       = text,
            color      = white,
            fontSize   = (22f * scale).sp,
            fontFamily = font
        )
    }
}

@Composable
internal fun RatingFlag(rating: Float, font: FontFamily, scale: Float) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The star is 24 × scale, two units larger than the number beside it.
        Text(
            text       = "★",
            color      = crimson,
            fontSize   = (24f * scale).sp,
            fontFamily = font
        )
        // The gap scales too: at scale 1.5 it is 7.5dp.
        Spacer(Modifier.width((5f * scale).dp))
        // Truncated, not rounded, so 7.86 shows as "7.8" and 8 shows as "8.0".
        Text(
            text       = formatFlagRating(rating),
            color      = white,
            fontSize   = (22f * scale).sp,
            fontFamily = font
        )
    }
}

// Truncates (not rounds) the rating to one decimal place.
internal fun formatFlagRating(r: Float): String = ((r * 10).toInt() / 10.0).toString()
