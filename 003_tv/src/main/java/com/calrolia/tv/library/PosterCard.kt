package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.calrolia.tv.comics.alignment
import com.calrolia.tv.comics.bounded
import com.calrolia.tv.comics.rememberComicCover
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.PlaceholderContext
import com.calrolia.tv.ui.placeholder.placeholderContextFor
import com.calrolia.tv.ui.placeholder.placeholderKindForItem
import com.calrolia.tv.ui.placeholder.showServerPoster

// Poster cells are 2:3; the caption under the art is one line. Sizes are 1920-wide reference
// units times scale, like the rest of the wall.
private const val POSTER_ASPECT = 2f / 3f
private const val CAPTION_SP = 20f

/**
 * One poster on the wall: the server's poster when [showServerPoster] allows it, else the
 * placeholder art drawn from the title and the library ([placeholderContext]), with the card's
 * label under it. Focus frames the art in crimson and turns the caption white; Enter or a click
 * opens [item] through [onClick].
 */
@Composable
fun PosterCard(
    item: MediaCard,
    onClick: (MediaCard) -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
    placeholderContext: PlaceholderContext? = null,
) {
    PosterFrame(item.displayLabel.ifBlank { item.title }, { onClick(item) }, font, scale, modifier) { focused, art, shape ->
        Box(
            art
                .background(CalroliaColors.SurfaceVariant)
                .border(
                    width = ((if (focused) 4f else 0f) * scale).dp,
                    color = if (focused) Crimson else CalroliaColors.SurfaceVariant,
                    shape = shape,
                ),
        ) {
            val context = placeholderContextFor(item.itemType, placeholderContext)
            val serverPoster = showServerPoster(item, placeholderContext)
            // A comic without a server poster shows its first page, once extracted.
            val comicCover = rememberComicCover(if (serverPoster) null else item.comic)
            if (serverPoster) {
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (comicCover != null) {
                AsyncImage(
                    model = comicCover.bounded(),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    alignment = comicCover.alignment(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                PlaceholderArt(
                    title = item.title,
                    kind = placeholderKindForItem(item.itemType, context),
                    modifier = Modifier.fillMaxSize(),
                    context = context,
                )
            }
        }
    }
}

/**
 * The wall's lead cell: a poster-sized card that goes back ([onBack]) - up out of a drilled
 * folder, or at the library's top level over to the sidebar (the wall's wallBack; Escape from
 * there goes Home). Focus frames it in crimson like a poster.
 */
@Composable
fun BackCard(
    onBack: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    PosterFrame("Back", onBack, font, scale, modifier) { focused, art, _ ->
        Box(
            art.background(if (focused) Crimson else CalroliaColors.SurfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "\u2190",
                color = if (focused) White else Dark1,
                fontSize = (64f * scale).sp,
                fontFamily = font,
            )
        }
    }
}

/**
 * The frame a wall cell shares: focus tracking, the click, the cell padding, the poster-sized
 * art slot (given its focus, a clipped 2:3 modifier and the corner shape) and the one-line
 * caption, white when focused.
 */
@Composable
private fun PosterFrame(
    caption: String,
    onClick: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier,
    art: @Composable (focused: Boolean, art: Modifier, shape: Shape) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape((6f * scale).dp)
    Column(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding((8f * scale).dp),
    ) {
        art(focused, Modifier.fillMaxWidth().aspectRatio(POSTER_ASPECT).clip(shape), shape)
        Text(
            caption,
            modifier = Modifier.padding(top = (8f * scale).dp),
            color = if (focused) White else Dark1,
            fontSize = (CAPTION_SP * scale).sp,
            fontFamily = font,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
