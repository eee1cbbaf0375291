package com.calrolia.tv.comics.reader

/**
 * Whether the screen should be in its reading posture: the reader is open
 * and showing a page.
 */
object ReadingSurface {
    /**
     * A closed reader is never in reading posture, even while mode is still PAGE.
     */
    fun isReading(open: Boolean, mode: ReaderMode): Boolean = open && mode == ReaderMode.PAGE
}
