package com.calrolia.tv.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * What a wall sidebar row shows: the library's name, upper-cased and right-aligned like Home's
 * menu. The focused row is crimson and larger; the selected library (the one the wall shows) is
 * white; the others rest in Dark1. [collectionType] is the row's library kind; a synthetic view
 * (Continue Watching, Favourites: no real collection type) reads in the secondary tone when
 * neither focused nor selected. [modifier] carries the caller's focus and click wiring.
 */
@Composable
internal fun SidebarRowContent(
    label: String,
    focused: Boolean,
    selected: Boolean,
    font: FontFamily?,
    scale: Float,
    collectionType: String,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.CenterEnd) {
        Text(
            text = label.uppercase(),
            color = when {
                focused -> Crimson
                selected -> White
                collectionType.isBlank() -> Dark2
                else -> Dark1
            },
            fontSize = ((if (focused) 40f else 32f) * scale).sp,
            fontFamily = font,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(start = (24f * scale).dp, end = (24f * scale).dp),
        )
    }
}
