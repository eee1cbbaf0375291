package com.calrolia.tv.photos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Session photo-viewer preferences (speed, ordering, subfolders), held
 * in-memory. `mutableStateOf` so Compose observers reflect changes immediately.
 */
object PhotoPrefs {
    /** The active slideshow interval in seconds — one of [PhotoSlideshow.INTERVALS_SECONDS]. */
    var slideshowSeconds: Int by mutableStateOf(
        PhotoSlideshow.INTERVALS_SECONDS[PhotoSlideshow.DEFAULT_INTERVAL_INDEX],
    )

    /** The interval in milliseconds for [slideshowSeconds]. */
    val slideshowIntervalMs: Long get() = PhotoSlideshow.intervalMsFor(slideshowSeconds)

    /** The `${n}s` footer label (e.g. `5s`). */
    val slideshowLabel: String get() = "${slideshowSeconds}s"

    /** The playback order. */
    var slideshowOrder: SlideshowOrder by mutableStateOf(SlideshowOrder.WallOrder)

    /** Whether the slideshow includes nested photo subfolders. */
    var includeSubfolders: Boolean by mutableStateOf(false)
}
