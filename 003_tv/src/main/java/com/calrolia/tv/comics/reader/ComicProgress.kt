package com.calrolia.tv.comics.reader

/**
 * The pure mapping between a comic's page index and a progress position in
 * milliseconds: a position holds the page number in units of [MS_PER_PAGE].
 * Position 0 means "no progress".
 */
object ComicProgress {
    const val TICKS_PER_PAGE = 10_000_000L

    /**
     * The page index to resume at, or null when there is nothing to resume: an
     * empty volume, a position below one page, or a position that resolves to the
     * first page. The stored page number is one past the viewed index.
     */
    fun resumePageIndex(positionMs: Long, pageCount: Int): Int? {
        // Below 1000 ms the page number is 0, so there is nothing to resume.
        if (pageCount <= 0 || positionMs < MS_PER_PAGE) return null

        // Stored page number minus one: 5000 ms gives index 4. coerceIn keeps a position saved
        // against a longer volume inside this one.
        val viewed = ((positionMs / MS_PER_PAGE).toInt() - 1)
            .coerceIn(0, pageCount - 1)
        // Index 0 is the first page, which is the same as starting fresh.
        return viewed.takeIf { it > 0 }
    }

    /** The page number held by [positionMs], or null below the second page. */
    fun resumePageNumber(positionMs: Long): Int? {
        // 2000 ms is page number 2, and 2500 ms also gives 2.
        if (positionMs < 2_000L) return null
        return (positionMs / MS_PER_PAGE).toInt()
    }

    /**
     * The `position_ms` for [pageIndex]: the page number in [MS_PER_PAGE] units.
     * An empty volume, the first page (or a negative index) and a finished volume
     * all map to 0, the value [resumePageIndex] treats as "start fresh".
     */
    fun positionMsFor(pageIndex: Int, pageCount: Int): Long = when {
        pageCount <= 0 -> 0L
        pageIndex <= 0 -> 0L
        // Saving 0 on the last page makes a finished volume reopen at its start.
        isFinished(pageIndex, pageCount) -> 0L
        else -> (pageIndex + 1) * MS_PER_PAGE
    }

    /**
     * Last page reached. A single-page volume never counts as finished.
     */
    fun isFinished(pageIndex: Int, pageCount: Int): Boolean =
        pageCount > 1 && pageIndex >= pageCount - 1

    /**
     * The position to save when leaving the reader on [pageIndex], or null when the
     * volume was never read or has no pages.
     */
    fun exitPositionMs(pageIndex: Int, pageCount: Int, everRead: Boolean): Long? =
        if (everRead && pageCount > 0) positionMsFor(pageIndex, pageCount) else null

    const val MS_PER_PAGE = 1_000L
}
