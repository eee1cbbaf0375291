package com.calrolia.tv.comics

/**
 * One open comic: the archive kind under the hood is invisible from here.
 *
 * [page] is always DECODED bytes in [pageNames] order; callers never see
 * compression.
 */
interface OpenComic {

    /** Decoded page filenames in reading order; the index is the page number. */
    val pageNames: List<String>

    /**
     * This is derived from pageNames, so valid page indices run from 0 until pageCount, and an
     * empty book has none.
     */
    val pageCount: Int get() = pageNames.size

    /**
     * The decoded image bytes of page [index], or null if it could not be
     * produced.
     */
    suspend fun page(index: Int): ByteArray?

    /**
     * The book's own `ComicInfo.xml`, or null when it declares none. The
     * caller parses it and must treat every field as optional (see
     * [ComicInfoXml]).
     */
    suspend fun comicInfo(): ByteArray?

    /** Releases the source. */
    fun close()
}
