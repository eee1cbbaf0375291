package com.calrolia.tv.source.plex

/**
 * Artwork URL helpers on a [PlexConnection]. Each one sizes the image through
 * [photoTranscode] and returns a URL tokenized via `tokenizeForExternalPlayer`.
 */
internal fun PlexConnection.artworkUrl(plexImagePath: String, widthPx: Int): String =
    photoTranscode(plexImagePath, widthPx, widthPx * 3 / 2)

/**
 * A 1:1 box, so width 300 requests 300×300.
 */
internal fun PlexConnection.squareArtworkUrl(plexImagePath: String, widthPx: Int): String =
    photoTranscode(plexImagePath, widthPx, widthPx)

/**
 * A 16:9 box with integer division rounding down; width 1280 gives height 720, and width 1000
 * gives 562.
 */
internal fun PlexConnection.backdropUrl(plexImagePath: String, widthPx: Int): String =
    photoTranscode(plexImagePath, widthPx, widthPx * 9 / 16)

/**
 * Plex's `/photo/:/transcode` endpoint: the server fetches the image at `url` and resizes it to the
 * `width`/`height` box, with `minSize=1` and `upscale=1` set.
 */
private fun PlexConnection.photoTranscode(
    plexImagePath: String,
    widthPx: Int,
    heightPx: Int,
): String = tokenizeForExternalPlayer(
    url(
        "/photo/:/transcode",
        listOf(
            "width" to widthPx.toString(),
            "height" to heightPx.toString(),
            "minSize" to "1",
            "upscale" to "1",
            "url" to plexImagePath,
        ),
    ),
)
