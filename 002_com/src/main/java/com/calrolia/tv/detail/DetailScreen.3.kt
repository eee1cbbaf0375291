/*
 * Builds the metadata line of a detail screen: a horizontal row of dim texts and one rating chip,
 * each drawn from a MediaDetail field and left out when that field is missing. Every dimension is
 * multiplied by the scale s, so the 20 dp gap becomes 30 dp at s = 1.5.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import com.calrolia.tv.model.MediaDetail

private val White = Color(0xFFFFFFFF)
private val Dim = Color(0xCCC5C5C5)

/**
 * Row of metadata: year, rating chip, runtime and community rating, each shown only when present.
 */
@Composable
private fun MetaRow(detail: MediaDetail, font: FontFamily, s: Float) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((20 * s).dp),
    ) {
        detail.year?.let { MetaText(it.toString(), font, s) }
        // The chip appears only when cleanRating returns non-null, so any rating it rejects is
        // dropped entirely.
        cleanRating(detail.officialRating)?.let { RatingChip(it, font, s) }
        // A runtime of zero or less counts as unknown and is hidden.
        if (detail.runtimeMs > 0) MetaText(formatRuntime(detail.runtimeMs), font, s)
        detail.communityRating?.let { MetaText("★ ${formatRating(it)}", font, s) }
    }
}

@Composable
private fun MetaText(text: String, font: FontFamily, s: Float) {
    // Text size scales too, so s = 0.5 gives 14 sp.
    Text(text, color = Dim, fontSize = (28 * s).sp, fontFamily = font)
}

@Composable
private fun RatingChip(text: String, font: FontFamily, s: Float) {
    // Clipping comes before the background so the fill gets rounded corners, and padding comes
    // after it so the tint extends around the text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape((4 * s).dp))
            .background(Color(0x33FFFFFF))
            .padding(horizontal = (10 * s).dp, vertical = (2 * s).dp),
    ) {
        // The chip text is 24 sp, smaller than the 28 sp MetaText, and full white rather than Dim.
        Text(text, color = White, fontSize = (24 * s).sp, fontFamily = font)
    }
}
