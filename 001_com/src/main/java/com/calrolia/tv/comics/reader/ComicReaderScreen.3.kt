/*
 * Draws one tile in a grid of comic pages. The tile is a rounded 2:3 cell that shows the page
 * artwork once its model is loaded, with a numbered corner badge and a crimson border when
 * selected. `reading.pageModel` loads the model only while `asks` is true, and the result is
 * remembered per reading and index so recomposition does not load it again. A press reports the
 * zero-based index to `onSelect` and a tap reports it to `onOpen`; `s` scales every size.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import com.calrolia.tv.comics.ComicDecodeBudget

import com.calrolia.tv.comics.comicPageBounded

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val Fallback = Color(0xFF181818)

/** One page cell: artwork, page number badge and selection border; loads the page model when asked. */
@Composable
internal fun PageCell(
    reading: ComicReading,
    index: Int,
    selected: Boolean,
    asks: Boolean,
    onOpen: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    font: FontFamily,
    s: Float,
) {
    // Keyed by reading and index, so moving this cell to another page resets the model to null
    // instead of showing the old page.
    val model = remember(reading, index) { mutableStateOf<Any?>(null) }
    LaunchedEffect(reading, index, asks) {
        // The null check stops a second load once a model exists, and a loaded model stays even
        // after `asks` turns false.
        if (asks && model.value == null) model.value = reading.pageModel(index)
    }
    val current = model.value
    val base = Modifier
        .fillMaxWidth()
        .aspectRatio(0.6666667f)
        .clip(RoundedCornerShape((6f * s).dp))
        .background(Fallback)
    val styled = base.then(
        if (selected) Modifier.border((3f * s).dp, Crimson, RoundedCornerShape((6f * s).dp))
        else Modifier
    )
    Box(
        modifier = styled.pointerInput(index) {
            // `onPress` fires at touch-down, before a tap is recognised, so a tap selects first
            // and then opens; a press that never completes as a tap only selects.
            detectTapGestures(
                onPress = { onSelect(index) },
                onTap = { onOpen(index) },
            )
        },
        contentAlignment = Alignment.Center,
    ) {
        // Until a model arrives, only the fallback background and the badge show.
        if (current != null) {
            // The model is wrapped with the tile pixel limits from `ComicDecodeBudget` before
            // loading.
            AsyncImage(
                model = comicPageBounded(current, ComicDecodeBudget.TILE_WIDTH_PX, ComicDecodeBudget.TILE_HEIGHT_PX),
                contentDescription = "Page ${index + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge comes after the image, so it draws on top; the first padding sets the margin
        // from the corner and the second sets the space inside the dark background.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding((4f * s).dp)
                .clip(RoundedCornerShape((4f * s).dp))
                .background(Color(0xCC000000))
                .padding(horizontal = (8f * s).dp, vertical = (2f * s).dp),
        ) {
            Text(
                "${index + 1}",
                color = White,
                fontSize = (20f * s).sp,
                fontFamily = font,
            )
        }
    }
}
