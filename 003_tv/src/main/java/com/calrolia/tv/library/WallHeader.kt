package com.calrolia.tv.library

import com.calrolia.tv.model.BrowseFilter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The wall's header line: the title (library, drilled folder or Continue Watching), the item
 * count once loaded ("N of M" while only [showing] of them are loaded), then the sort label and the filter label. The labels are pointer targets
 * that open the blade on their panel when [onSort] / [onFilter] are given; a null action or a
 * null label leaves that part out. The whole line is kept within [maxWidthUnits] reference units
 * (times [scale]) so it never runs under the chips and the search box on the right.
 */
@Composable
internal fun Header(
    title: String,
    count: Int?,
    sortLabel: String?,
    font: FontFamily,
    scale: Float,
    maxWidthUnits: Float,
    modifier: Modifier = Modifier,
    onSort: (() -> Unit)?,
    filterLabel: String?,
    onFilter: (() -> Unit)?,
    showing: Int? = null,
) {
    Row(
        modifier.widthIn(max = (maxWidthUnits * scale).dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            title,
            color = White,
            fontSize = (56f * scale).sp,
            fontFamily = font,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (count != null) {
            Text(
                if (showing != null && showing < count) "$showing of $count" else count.toString(),
                color = Dark2,
                fontSize = (28f * scale).sp,
                fontFamily = font,
                maxLines = 1,
                modifier = Modifier.padding(start = (20f * scale).dp, bottom = (8f * scale).dp),
            )
        }
        if (sortLabel != null) HeaderLabel(sortLabel, onSort, font, scale)
        if (filterLabel != null) HeaderLabel(filterLabel, onFilter, font, scale)
    }
}

// One header label: a crimson word (white while focused) that opens its blade panel when clicked, inert without one.
@Composable
private fun HeaderLabel(label: String, onClick: (() -> Unit)?, font: FontFamily, scale: Float) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Text(
        label,
        color = if (onClick == null) Dark2 else if (focused) White else Crimson,
        fontSize = (24f * scale).sp,
        fontFamily = font,
        maxLines = 1,
        modifier = Modifier
            .padding(start = (28f * scale).dp, bottom = (10f * scale).dp)
            .then(
                if (onClick != null) Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
                else Modifier
            ),
    )
}

/** What an empty wall says: nothing matches the search term, or the filters, or the library is empty. */
internal fun emptyWallLine(filter: BrowseFilter): String = when {
    filter.isSearching -> "Nothing matches \"${filter.search}\""
    filter.isActive -> "Nothing matches these filters"
    else -> "Nothing here yet"
}

/** A status line over the wall (loading, or the load's error message), centred in the wall box. */
@Composable
internal fun BoxScope.StatusText(text: String, font: FontFamily, scale: Float) {
    Text(
        text,
        color = Dark2,
        fontSize = (32f * scale).sp,
        fontFamily = font,
        modifier = Modifier.align(Alignment.Center),
    )
}

/** The tap handler of the strip that opens the closed letter rail: each tap is a new open request. */
internal fun railOpenTapHandler(railOpenRequest: MutableState<Int>): suspend PointerInputScope.() -> Unit = {
    detectTapGestures { railOpenRequest.value++ }
}
