package com.calrolia.tv.source.emby

/**
 * Builds one image URL for an item; maxWidthPx is sent as text, so 300 becomes maxWidth=300 beside
 * the tag.
 */
internal fun EmbyConnection.imageUrl(itemId: String, type: String, tag: String, maxWidthPx: Int): String =
    url("/Items/$itemId/Images/$type", listOf("maxWidth" to maxWidthPx.toString(), "tag" to tag))

/** Primary image of a photo item, capped at [maxWidthPx] x [maxHeightPx]; `AutoOrient` applies the
 *  EXIF rotation on the server. */
internal fun EmbyConnection.photoImageUrl(itemId: String, tag: String, maxWidthPx: Int, maxHeightPx: Int = 1920): String =
    url(
        "/Items/$itemId/Images/Primary",
        listOf(
            "maxWidth" to maxWidthPx.toString(),
            "maxHeight" to maxHeightPx.toString(),
            "tag" to tag,
            "AutoOrient" to "true",
        ),
    )
