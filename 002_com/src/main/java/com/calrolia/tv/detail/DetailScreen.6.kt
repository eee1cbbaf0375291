/*
 * Draws one clickable poster card for a child item on the detail screen: a 2:3 image box above a
 * one-line title, with every size multiplied by the scale factor s. Hover comes from a shared
 * interaction source and focus from a focus callback. Either one makes the card active, which
 * outlines the poster and brightens the title.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.placeholderKindForItem
import com.calrolia.tv.ui.placeholder.showServerPoster

/**
 * Card palette. TvDim has alpha 0xCC, so idle titles are drawn slightly transparent.
 */
private val TvRed2 = Color(0xFFC8102E)
private val TvWhite = Color(0xFFFFFFFF)
private val TvDim   = Color(0xCCC5C5C5)
private val PhDark  = Color(0xFF181818)

/**
 * Child item card for the detail screen.
 *
 * Hover and focus both trigger the crimson border + white title.
 * Clicking calls onOpen(card).
 */
@Composable
private fun ChildCard(
    card: MediaCard,
    onOpen: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
) {
    // Remembered so the same source survives recomposition. hoverable and clickable both report
    // into it.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    // Either signal alone activates the card, so mouse and remote users see the same highlight.
    val active = hovered || focused

    // onFocusChanged sits before clickable because it only observes focus targets that follow it
    // in the chain. The null indication removes the default ripple, leaving the border as the only
    // press feedback.
    Column(
        Modifier
            .padding(10.dp * s)
            .hoverable(interactions)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactions, null) { onOpen(card) },
    ) {
        // Uses the same corner radius as the clip so the outline follows the rounded edges.
        val borderMod = if (active)
            Modifier.border(3.dp * s, TvRed2, RoundedCornerShape(6.dp * s))
        else Modifier
        // Height follows width at 3/2, so a 200dp-wide card is 300dp tall. The border is added
        // last, so it is drawn over the poster.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp * s))
                .background(PhDark)
                .then(borderMod),
        ) {
            // Falls back to placeholder art picked by item type whenever the server poster is
            // rejected.
            if (showServerPoster(card.posterUrl, card.itemType, card.primaryAspect)) {
                AsyncImage(card.posterUrl, card.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                PlaceholderArt(card.title, placeholderKindForItem(card.itemType), Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.height(8.dp * s))
        // One line with ellipsis keeps every card the same height whatever the title length.
        Text(card.title, color = if (active) TvWhite else TvDim,
             fontSize = (22.sp * s), fontFamily = font,
             modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
