package com.calrolia.tv.photos

/** Where a drilled-into [com.calrolia.tv.model.MediaCard] routes. */
enum class PhotoDestination {
    /** A folder or photo-album: drill into it. */
    Drill,

    /** A single photo: open it in the photo viewer. */
    Photos,

    /** Anything else: the detail screen. */
    Detail,
}
