package com.calrolia.tv.comics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Precision

/** The cover for [ref], resolved asynchronously; null while loading or when [ref] is null. */
@Composable
fun rememberComicCover(ref: ComicRef?): ComicCover? {
    // Keyed on ref, so a new ref cancels the pending load and starts another.
    val cover by produceState<ComicCover?>(null, ref) {
        // A null ref writes null, so the cover clears instead of keeping the last one.
        value = ref?.let { ComicCovers.cover(it) }
    }
    return cover
}

/** Crop-placement alignment derived from a resolved cover. */
fun ComicCover.alignment(): Alignment = crop?.let { BiasAlignment(it.horizontalBias, 0f) } ?: Alignment.Center

/**
 * Bounded poster [ImageRequest]: decode target far below the cached
 * JPEG's natural size (display pixels vs RAM), `INEXACT` so Coil may
 * reuse a nearby-sized cached decode.
 */
@Composable
fun ComicCover.bounded(
    width: Int = ComicDecodeBudget.TILE_WIDTH_PX,
    height: Int = ComicDecodeBudget.TILE_HEIGHT_PX,
): Any {
    val context = LocalPlatformContext.current
    // Size defaults to the tile target, so the grid never decodes the full cached JPEG.
    return ImageRequest.Builder(context)
        .data(model)
        .size(width, height)
        .precision(Precision.INEXACT)
        .build()
}

/**
 * Bounded request for a full page decode (reader path): an explicit
 * size, each side at least 1 px, with `Precision.INEXACT`.
 */
@Composable
fun comicPageBounded(
    model: Any,
    width: Int = ComicDecodeBudget.PAGE_FALLBACK_WIDTH_PX,
    height: Int = ComicDecodeBudget.PAGE_FALLBACK_HEIGHT_PX,
): Any {
    val context = LocalPlatformContext.current
    // Clamped so a zero or negative measured size still gives a valid bound of at least 1 px.
    return ImageRequest.Builder(context)
        .data(model)
        .size(width.coerceAtLeast(1), height.coerceAtLeast(1))
        .precision(Precision.INEXACT)
        .build()
}
