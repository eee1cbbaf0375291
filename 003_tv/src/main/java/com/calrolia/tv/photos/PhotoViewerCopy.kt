package com.calrolia.tv.photos

/**
 * The photo viewer's on-screen strings. The touch shell says "TAP" and shows no slideshow action;
 * a remote says "OK".
 */
object PhotoViewerCopy {

    /** "7 / 42", followed by the slideshow action unless the shell is touch. */
    fun photoCaption(
        position: Int,
        count: Int,
        running: Boolean,
        shell: PhotoViewerShell,
    ): String {
        val where = "$position / $count"
        if (shell == PhotoViewerShell.TOUCH) return where
        // The action names what OK does next: stop a running show, otherwise start one.
        val action = if (running) "OK: STOP SLIDESHOW" else "OK: SLIDESHOW"
        return "$where   -   $action"
    }

    /** "42 PHOTOS   -   7   -   OK TO VIEW, BACK TO LEAVE". */
    fun indexHint(count: Int, selected: Int, shell: PhotoViewerShell): String {
        val open = if (shell == PhotoViewerShell.TOUCH) "TAP TO VIEW" else "OK TO VIEW"
        // selected is zero-based and shown one-based, so selected 6 reads as 7.
        return "$count PHOTOS   -   ${selected + 1}   -   $open, BACK TO LEAVE"
    }
}
