package com.calrolia.tv.photos

/**
 * Command boundary for the photo viewer: commands sent here go to the attached handler, and are
 * reported as not consumed while nothing is attached.
 */
class PhotoViewerCommands {
    private var sink: ((PhotoViewerKeys.PhotoCommand) -> Boolean)? = null

    fun attach(handler: (PhotoViewerKeys.PhotoCommand) -> Boolean) {
        // A later attach replaces the earlier handler; only one is held at a time.
        sink = handler
    }

    fun detach() {
        sink = null
    }

    val attached: Boolean
        get() = sink != null

    /**
     * With no handler attached this returns false, so the command counts as not consumed.
     */
    fun send(command: PhotoViewerKeys.PhotoCommand): Boolean = sink?.invoke(command) ?: false
}
