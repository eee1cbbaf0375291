package com.calrolia.tv.comics.reader

/**
 * One open comic volume. Pages are loaded on demand through [pageModel]; the
 * reading is released with [close].
 */
interface ComicReading {
    /**
     * Pages are indexed from 0 to pageCount - 1. The progress and prefetch helpers treat 0 or less
     * as empty.
     */
    val pageCount: Int

    /** The volume's own title, null when absent. */
    val title: String?

    /** Model for the [index]-th page (0-based); [nowReading] marks the page
     * currently being read. */
    suspend fun pageModel(
        index: Int,
        nowReading: Boolean = false,
    ): Any?

    /** Warms the pages at [indices]. */
    suspend fun prefetch(indices: List<Int>)

    fun close()
}
