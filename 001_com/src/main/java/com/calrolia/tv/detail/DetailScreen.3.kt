/*
 * Builds the metadata row of a media detail screen: year, a rating chip, runtime and a star
 * community rating, each shown only when its value is present. MetaRow picks which items appear
 * and hands plain text to MetaText and the rating to RatingChip. Every size is multiplied by s, so
 * the whole row scales together.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.model.MediaDetail

private val White = Color(0xFFFFFFFF)
/**
 * Semi-transparent gray for secondary metadata text, dimmer than the chip's White.
 */
private val Dim = Color(0xCCC5C5C5)

@Composable
internal fun MetaRow(
    detail: MediaDetail,
    font: FontFamily,
    s: Float,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp * s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        detail.year?.let { MetaText(it.toString(), font, s) }
        // The chip appears only when cleanRating returns non-null, so a rating it rejects leaves
        // no empty chip.
        cleanRating(detail.officialRating)?.let { rating ->
            RatingChip(rating, font, s)
        }
        // Runtime is skipped unless positive; runtimeMs = 0 shows nothing.
        if (detail.runtimeMs > 0) MetaText(formatRuntime(detail.runtimeMs), font, s)
        detail.communityRating?.let { MetaText("★ ${formatRating(it)}", font, s) }
    }
}

@Composable
private fun MetaText(text: String, font: FontFamily, s: Float) {
    androidx.compose.material3.Text(
        text = text,
        color = Dim,
        fontSize = (28f * s).sp,
        fontFamily = font,
        lineHeight = bodyLineHeightSp(28f * s).sp,
    )
}

@Composable
private fun RatingChip(text: String, font: FontFamily, s: Float) {
    // A translucent white background behind rounded corners sets the rating apart from the plain
    // text items.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp * s))
            .background(Color(0x33FFFFFF))
            .padding(horizontal = 10.dp * s, vertical = 2.dp * s),
    ) {
        androidx.compose.material3.Text(
            text = text,
            color = White,
            fontSize = (24f * s).sp,
            fontFamily = font,
            lineHeight = bodyLineHeightSp(24f * s).sp,
        )
    }
}
