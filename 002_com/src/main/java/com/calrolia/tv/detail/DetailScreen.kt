/*
 * Shows a media detail page on a full-size dark backdrop and passes the detail, child cards, font
 * and every callback to detailBody. onSetWatched and onRemoveFromResume default to no-op lambdas
 * but also accept null.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calrolia.tv.home.calroliaFontFamily
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail

/**
 * Colours are ARGB hex, with the top byte as alpha, so Dim (0xCC) and Dim2 (0x99) are partly
 * transparent greys.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)
private val Ink = Color(0xFF0A0B0D)
private val Dim = Color(0xCCC5C5C5)
private val Dim2 = Color(0x99C5C5C5)
private val Fallback = Color(0xFF181818)

/**
 * detail is nullable and is passed on unchanged, so detailBody decides how a missing detail is
 * handled.
 */
@Composable
fun DetailScreen(
    detail: MediaDetail?,
    children: List<MediaCard>,
    onPlay: (Long) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onSetWatched: ((Boolean) -> Unit)? = {},
    onRemoveFromResume: (() -> Unit)? = {},
) {
    val font = calroliaFontFamily()
    // Full-size dark backdrop holding the detail layout.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(Ink)) {
        detailBody(
            detail = detail,
            font = font,
            children = children,
            onOpenChild = onOpenChild,
            onPlay = onPlay,
            onSetWatched = onSetWatched,
            onRemoveFromResume = onRemoveFromResume,
            onBack = onBack,
        )
    }
}
