/*
 * Renders a scaled poster tile for one child media card, picking among a server poster, a resolved
 * comic cover and placeholder art, with a single title line beneath. Hover comes from a shared
 * interaction source and focus from a focus callback, and either one turns on the crimson ring and
 * the brighter title. A click hands the card back through onOpen, so the caller decides what
 * opening means.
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
import com.calrolia.tv.comics.alignment
import com.calrolia.tv.comics.bounded
import com.calrolia.tv.comics.rememberComicCover
import com.calrolia.tv.designsystem.bodyLineHeightSp
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.placeholderKindForItem
import com.calrolia.tv.ui.placeholder.showServerPoster

/**
 * White and Dim colour the title with and without the ring, Crimson draws the ring, and Fallback
 * fills the poster box behind whatever art is drawn.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Dim = Color(0xCCC5C5C5)
private val Fallback = Color(0xFF181818)

// A poster tile of one child item, scaled by [s]. Hover or focus draws a ring around
// the poster and brightens the title; a click opens the card.
@Composable
internal fun ChildCard(
    card: MediaCard,
    onOpen: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
    modifier: Modifier = Modifier,
) {
    val title = card.displayLabel
    // Remembered so the same source survives recomposition; hoverable writes hover interactions
    // into it and clickable shares it, so hover is read from one stream.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Focus gets its own state because collectIsHoveredAsState reports hover only, and without
    // this a focused tile would never show the ring.
    var focused by remember { mutableStateOf(false) }
    val showRing = hovered || focused
    // Padding comes before hoverable, onFocusChanged and clickable, so those cover only the area
    // inside it; at s = 1.5 the gap is 15 dp per side. indication = null drops the default click
    // indication, leaving the ring as the visual feedback.
    Column(
        modifier = modifier
            .padding(10.dp * s)
            .hoverable(interaction)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null) { onOpen(card) },
    ) {
        // Either the server poster, or the comic cover when one resolves, else the placeholder.
        val serverPoster = showServerPoster(card)
        // The comic cover, or null when the server poster is shown or no cover is available.
        val coverBacking = rememberComicCover(if (serverPoster) null else card.comic)
        // The box is 1 wide to 1.5 tall, so a 200 dp wide tile is 300 dp tall; clipping before the
        // background keeps the fill and artwork inside the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f / 1.5f)
                .clip(RoundedCornerShape(6.dp * s))
                .background(Fallback)
                .then(
                    if (showRing) {
                        // Same corner radius as the clip so the ring follows the rounded edge;
                        // width and radius both scale with s.
                        Modifier.border(3.dp * s, Crimson, RoundedCornerShape(6.dp * s))
                    } else {
                        Modifier
                    },
                ),
        ) {
            // serverPoster is tested first, and coverBacking is already null whenever it is true
            // because null was passed to rememberComicCover.
            when {
                serverPoster -> AsyncImage(
                    model = card.posterUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Crop fills the box, and the cover's own alignment decides which part stays
                // visible after cropping.
                coverBacking != null -> AsyncImage(
                    model = coverBacking.bounded(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    alignment = coverBacking.alignment(),
                    contentScale = ContentScale.Crop,
                )
                else -> PlaceholderArt(title, placeholderKindForItem(card.itemType), Modifier.fillMaxSize())
            }
        }
        // The gap scales with the tile: 8 dp at s = 1, 12 dp at s = 1.5.
        Spacer(Modifier.height(8.dp * s))
        // Font size is 22 sp times s, for example 33 sp at s = 1.5, and the same scaled size feeds
        // bodyLineHeightSp; one line with an ellipsis keeps every tile's title row the same
        // height.
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = if (showRing) White else Dim,
            fontSize = (22f * s).sp,
            lineHeight = bodyLineHeightSp(22f * s).sp,
            fontFamily = font,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
