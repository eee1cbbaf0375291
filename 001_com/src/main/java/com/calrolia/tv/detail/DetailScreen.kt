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
import com.calrolia.tv.purchased.PurchasedTitle

/**
 * Colours are packed as ARGB, so the leading byte FF makes this fully opaque.
 */
private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)
private val Ink = Color(0xFF0A0B0D)
/**
 * Alpha CC is 204 of 255, so this grey draws at about 80% opacity over whatever lies beneath.
 */
private val Dim = Color(0xCCC5C5C5)
/**
 * Alpha 99 is 153 of 255, about 60% opacity, so this grey draws fainter than Dim.
 */
private val Dim2 = Color(0x99C5C5C5)
private val Fallback = Color(0xFF181818)
private const val CHILD_GRID_COLUMNS = 6

/** Frames waited for a focus request to land. */
private const val FOCUS_LANDING_FRAMES = 5

@Composable
/**
 * The detail page for [detail] and its [children], drawn on an [Ink] background that fills
 * the available space. The optional actions default to no-ops or to being absent.
 */
fun DetailScreen(
    detail: MediaDetail?,
    children: List<MediaCard>,
    onPlay: (Long) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onSetWatched: ((Boolean) -> Unit)? = {},
    onRemoveFromResume: (() -> Unit)? = {},
    onRead: ((Int?) -> Unit)? = {},
    onView: (() -> Unit)? = {},
    onDownload: (() -> Unit)? = null,
    downloadState: DownloadButtonUi? = null,
    onWatchPurchased: ((PurchasedTitle) -> Unit)? = null,
    actionNote: String? = null,
    loadError: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // The font family is resolved once here and handed down, so DetailContent receives it as an
    // argument.
    val font = calroliaFontFamily()
    // The caller's modifier comes first in the chain, so its padding or size applies outside the
    // Ink background, which then fills the remaining space.
    BoxWithConstraints(modifier.fillMaxSize().background(Ink)) {
        // Arguments are positional and ordered differently from this function's parameters;
        // several share the type (() -> Unit)?, so a swapped order would still compile. The final
        // this passes the BoxWithConstraints scope with its measured bounds.
        DetailContent(
            detail,
            loadError,
            onRetry,
            font,
            children,
            onOpenChild,
            onPlay,
            onSetWatched,
            onRemoveFromResume,
            onRead,
            onView,
            onDownload,
            downloadState,
            onWatchPurchased,
            actionNote,
            onBack,
            this,
        )
    }
}
