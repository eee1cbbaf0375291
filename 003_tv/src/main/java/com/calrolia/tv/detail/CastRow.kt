/*
 * Lays out a horizontal row of people for a detail screen, one fixed-width column per person with
 * a circular portrait, the name and an optional credit line. Sizes, gap, font and colours come
 * entirely from the caller, so the same row can be scaled for different screens. The list is shown
 * in its given order and cut to maxPeople entries. Horizontal scrolling is added only when the
 * caller asks for it.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import coil3.compose.AsyncImage
import com.calrolia.tv.model.Person
import com.calrolia.tv.ui.placeholder.PersonPlaceholder

/** Default cap on the number of people shown. */
private const val DEFAULT_MAX_PEOPLE = 6

/**
 * Cast/director portrait row. Each [Person] renders as a circular portrait
 * ([AsyncImage] off the portrait URL, or [PersonPlaceholder] when there is no
 * URL) above a name of up to two lines and an optional single-line credit line.
 * Renders nothing when [people] is empty.
 */
@Composable
fun CastRow(
    people: List<Person>,
    font: FontFamily,
    portraitSize: Dp,
    nameSize: TextUnit,
    lineSize: TextUnit,
    gap: Dp,
    modifier: Modifier = Modifier,
    maxPeople: Int = DEFAULT_MAX_PEOPLE,
    scrollable: Boolean = false,
    nameColor: Color = Color.White,
    lineColor: Color = Color(0x99C5C5C5),
    portraitBackground: Color = Color(0xFF181818),
) {
    // Returning before anything is emitted means an empty list takes no space, and the caller's
    // modifier, such as padding, is never applied.
    if (people.isEmpty()) return
    // Remembered on every call, even when scrollable is false, so the remembered scroll slot keeps
    // its place if scrollable flips between recompositions.
    val scroll = rememberScrollState()
    Row(
        modifier =
            if (scrollable) modifier.horizontalScroll(scroll)
            else modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Keeps the first maxPeople entries in list order, so ten people with the default cap
        // shows six. A cap of zero gives an empty row, and a negative cap makes take throw
        // IllegalArgumentException.
        people.take(maxPeople).forEach { person ->
            Column(
                modifier = Modifier.width(portraitSize),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The square box from aspectRatio(1f) is clipped to a circle. Its background shows
                // while an image loads or where the image is transparent.
                Box(
                    modifier = Modifier
                        .width(portraitSize)
                        .aspectRatio(1f)
                        .clip(CircleShape)
                        .background(portraitBackground),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val url = person.portraitUrl
                    // The null check on the local copy picks the branch: a URL goes to Coil, and
                    // null falls back to the name-based placeholder.
                    if (url != null) {
                        AsyncImage(
                            model = url,
                            contentDescription = person.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        PersonPlaceholder(
                            name = person.name,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                // Half the item gap separates portrait and name, so a 16.dp gap gives 8.dp here.
                Spacer(Modifier.height(gap / 2))
                Text(
                    text = person.name,
                    color = nameColor,
                    fontSize = nameSize,
                    fontFamily = font,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                val credit = person.creditLine
                // With no credit line, this column is shorter than its neighbours. The row's
                // default top alignment keeps the portraits level anyway.
                if (credit != null) {
                    Text(
                        text = credit,
                        color = lineColor,
                        fontSize = lineSize,
                        fontFamily = font,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
