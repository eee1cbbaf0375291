package com.calrolia.tv.comics.reader

/**
 * The reader's wording.
 */
object ReaderCopy {
    const val NOTICE_CLOSE = "Close"
    const val NOTICE_CLOSE_HINT = "BACK TO LEAVE"

    /**
     * Example: gridHint(12, 0) gives "12 PAGES   -   PAGE 1   -   OK TO READ, BACK TO LEAVE";
     * selectedIndex counts from zero.
     */
    private const val SEPARATOR = "   -   "
    private const val TAIL = "OK TO READ, BACK TO LEAVE"

    /**
     * What the grid rail says: the page count, the selected page when
     * there is more than one, and how to read or leave.
     */
    fun gridHint(pageCount: Int, selectedIndex: Int): String =
        if (pageCount == 1) "1 PAGE$SEPARATOR$TAIL"
        else "$pageCount PAGES${SEPARATOR}PAGE ${selectedIndex + 1}$SEPARATOR$TAIL"
}
