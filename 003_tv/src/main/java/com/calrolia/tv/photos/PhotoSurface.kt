package com.calrolia.tv.photos

/**
 * Whether the viewer's photo surface is showing a photo: a non-empty reel in photo mode.
 */
object PhotoSurface {

    /**
     * An empty reel is never being viewed, even in photo mode.
     */
    fun isViewing(count: Int, mode: PhotoViewerMode): Boolean =
        count > 0 && mode == PhotoViewerMode.PHOTO
}
