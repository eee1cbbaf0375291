package com.calrolia.tv.photos

/**
 * The photo viewer's state as a plain immutable value; changes are made by copying fields onto a new
 * instance instead of assigning mutable fields.
 */
data class PhotoViewerState(
    /** Committed current-reel index — the reel actually on screen. */
    val index: Int = 0,
    /** Reel focus inside the reel grid. */
    val selected: Int = 0,
    val mode: PhotoViewerMode = PhotoViewerMode.PHOTO,
    val running: Boolean = false,
    val forward: Boolean = true,
    val plan: SlideshowPlan? = null,
)
