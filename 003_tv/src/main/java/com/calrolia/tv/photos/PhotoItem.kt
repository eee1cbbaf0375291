package com.calrolia.tv.photos

/**
 * A URL-resolved slide the photo viewer pages through. Both URLs are
 * independently nullable.
 */
data class PhotoItem(
    val itemId: String,
    val label: String,
    /** Tile-grade image URL. */
    val tileUrl: String?,
    /** Full-grade image URL. */
    val fullUrl: String?,
)
